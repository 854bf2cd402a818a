package net.ralsania.datatable.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.impl.view.DataTableViewBuffer;
import net.ralsania.datatable.impl.view.ViewDataTable;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.IDataValue;

/**
 * Splitting, grouping and value comparison over a table.
 */
@RequiredArgsConstructor
public class DataTableSupport {

    private final IDataTable table;

    /**
     * One view per distinct combination of the columns' values, in order of first appearance.
     */
    public Stream<IDataTable> splitTable(String... aColumns) {
        final int[] cols = indexes(table.getMetaData(), aColumns);
        final Map<List<IDataValue>, IDataBufferNumeric> groups = new LinkedHashMap<>();
        for (long r = 0; r < table.getRowCount(); r++) {
            groups.computeIfAbsent(key(table, r, cols),
                    k -> DataBufferFactory.get().createForRange(0, table.getRowCount() - 1)).addValue(r);
        }
        return groups.values().stream()
                .map(rows -> (IDataTable) new ViewDataTable(table, new DataTableViewBuffer(rows), null, null));
    }

    /**
     * True when no two rows share the values of all order columns.
     */
    public boolean isOrderUnique(DataTableOrder aOrder) {
        final int[] cols = indexes(table.getMetaData(),
                Arrays.stream(aOrder.getOrders()).map(DataTableColumnOrder::getColumnName).toArray(String[]::new));
        final Set<List<IDataValue>> seen = new HashSet<>();
        for (long r = 0; r < table.getRowCount(); r++) {
            if (!seen.add(key(table, r, cols))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The positions of the named columns; NoSuchElementException for an absent one.
     */
    public static int[] indexes(DataTableMeta aMeta, String... aNames) {
        return Arrays.stream(aNames).mapToInt(n -> {
            final int idx = aMeta.getColumnIndex(n);
            return idx >= 0 ? idx : aMeta.getColumn(n).getIndex();
        }).toArray();
    }

    /**
     * The values of the row in the given columns.
     */
    public static List<IDataValue> key(IDataTable aTable, long aRow, int[] aColumns) {
        return Arrays.stream(aColumns).mapToObj(c -> aTable.getDataValue(aRow, c)).toList();
    }

    /**
     * Missing values first, numbers by value, other values by their natural order, else as text.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(IDataValue aLeft, IDataValue aRight) {
        final boolean lm = aLeft.isMissingOrInvalid();
        final boolean rm = aRight.isMissingOrInvalid();
        if (lm || rm) {
            return Boolean.compare(rm, lm);
        }
        final Object l = aLeft.getValue();
        final Object r = aRight.getValue();
        if (l instanceof Number ln && r instanceof Number rn) {
            return Double.compare(ln.doubleValue(), rn.doubleValue());
        }
        if (l instanceof Comparable lc && l.getClass() == r.getClass()) {
            return lc.compareTo(r);
        }
        return aLeft.getValueAsString().compareTo(aRight.getValueAsString());
    }

    /**
     * Compares value lists element by element.
     */
    public static int compare(List<IDataValue> aLeft, List<IDataValue> aRight) {
        for (int i = 0; i < aLeft.size(); i++) {
            final int c = compare(aLeft.get(i), aRight.get(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
