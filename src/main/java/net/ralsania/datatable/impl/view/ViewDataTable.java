/*
 * Takes a snapshot of base row numbers at construction. The view's rows are mapped to base rows,
 * filtered by the condition, sorted by the order and stored in rows, so later changes to the base
 * table or the view do not change which rows appear. Reads then go through rows and baseColumns
 * into the base table, and a negative base row is answered with a null value of the column's type.
 */
package net.ralsania.datatable.impl.view;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.DataValue;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

/**
 * A view of a base table: the view's rows that the condition keeps (evaluated on the base table
 * and row), sorted by the order, showing all base columns or the given ones. A view row without
 * a base row shows missing values. The meta re-indexes the columns and keeps the base table's
 * name, label and format catalog.
 */
public class ViewDataTable extends AbstractDataTable {

    @Getter
    private final IDataTable table;
    @Getter
    private final IDataTableView view;
    /**
     * Used only to answer getBaseViewColumns.
     */
    private final DataTableColumnMeta @Nullable [] baseViewColumns;
    @Getter
    private final DataTableMeta metaData;
    /**
     * For each view column, the base column index it reads; the identity mapping when all base
     * columns are shown.
     */
    private final int[] baseColumns;
    /**
     * The base row of each view row, in view order; negative for a row with no base row.
     */
    private final long[] rows;

    public ViewDataTable(IDataTable aTable, IDataTableView aView, @Nullable ICondition aCondition,
            @Nullable DataTableOrder aOrder) {
        this(aTable, aView, aCondition, aOrder, (DataTableColumnMeta[]) null);
    }

    /**
     * The columns are base table columns (their index is the base position), renamed at will.
     */
    public ViewDataTable(IDataTable aTable, IDataTableView aView, @Nullable ICondition aCondition,
            @Nullable DataTableOrder aOrder, Stream<DataTableColumnMeta> aColumns) {
        this(aTable, aView, aCondition, aOrder, aColumns.toArray(DataTableColumnMeta[]::new));
    }

    private ViewDataTable(IDataTable aTable, IDataTableView aView, @Nullable ICondition aCondition,
            @Nullable DataTableOrder aOrder, DataTableColumnMeta @Nullable [] aColumns) {
        table = aTable;
        view = aView;
        baseViewColumns = aColumns;
        final DataTableColumnMeta[] src = aColumns != null ? aColumns : aTable.getMetaData().getColumns();
        // A given column is read from the position its index holds, so that index must be a base
        // index, not a view index.
        baseColumns = aColumns != null ? Arrays.stream(aColumns).mapToInt(DataTableColumnMeta::getIndex).toArray()
                : IntStream.range(0, src.length).toArray();
        // The copies are re-indexed 0..n-1 in view order, and getDataValue's column numbers refer
        // to these indexes.
        final DataTableColumnMeta[] cols = IntStream.range(0, src.length)
                .mapToObj(i -> DataTableColumnMeta.builderFrom(src[i]).index(i).build())
                .toArray(DataTableColumnMeta[]::new);
        final DataTableMeta.DataTableMetaBuilder mb = DataTableMeta.builderFrom(aTable.getMetaData()).columns(cols)
                .condition(aCondition).order(aOrder);
        LongStream viewRows = LongStream.range(0, aView.getRowCount(aTable)).map(r -> aView.getBaseRow(aTable, r));
        if (aCondition != null) {
            // b >= 0 is checked first, so matches is never called with a negative row, and rows
            // without a base row are dropped whenever there is a condition.
            viewRows = viewRows.filter(b -> b >= 0 && aCondition.matches(aTable, b));
        }
        if (aOrder != null && aOrder.getOrders().length > 0) {
            final DataTableColumnOrder[] orders = aOrder.getOrders();
            // Order column names are resolved against the view's own columns, so a renamed column
            // is sorted by its view name.
            final int[] oc = DataTableSupport.indexes(mb.build(),
                    Arrays.stream(orders).map(DataTableColumnOrder::getColumnName).toArray(String[]::new));
            final Comparator<Long> cmp = (a, b) -> {
                for (int i = 0; i < oc.length; i++) {
                    final IDataValue l = value(a, oc[i], cols);
                    final IDataValue r = value(b, oc[i], cols);
                    final int c = DataTableSupport.compare(l, r);
                    // Missing values come first in both directions.
                    final boolean flip = orders[i].getDirection() == OrderDirection.DESCENDING
                            && !l.isMissingOrInvalid() && !r.isMissingOrInvalid();
                    if (c != 0) {
                        return flip ? -c : c;
                    }
                }
                return 0;
            };
            // sorted is stable on this ordered stream, so rows that compare equal keep their view
            // order.
            viewRows = viewRows.boxed().sorted(cmp).mapToLong(Long::longValue);
        }
        rows = viewRows.toArray();
        // The meta is built again now that the row count is known.
        metaData = mb.rowCount(rows.length).build();
        setFormatCatalog(aTable.getFormatCatalog());
    }

    /**
     * The base columns given, or null when the view shows all base columns.
     */
    public DataTableColumnMeta @Nullable [] getBaseViewColumns() {
        return baseViewColumns;
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        // aRow is narrowed to int to index rows; a row outside 0..rowCount-1 throws
        // ArrayIndexOutOfBoundsException.
        return value(rows[(int) aRow], aColumn, metaData.getColumns());
    }

    @Override
    public long getRealRowIndex(long aRow) {
        final long b = rows[(int) aRow];
        // A row with no base row has no real index and gives -1; otherwise the base table resolves
        // it.
        return b < 0 ? -1 : table.getRealRowIndex(b);
    }

    private IDataValue value(long aBaseRow, int aColumn, DataTableColumnMeta[] aColumns) {
        // The type comes from the column metas passed in: cols while sorting, and metaData's
        // columns afterwards.
        return aBaseRow < 0 ? new DataValue(aColumns[aColumn].getType(), null)
                : table.getDataValue(aBaseRow, baseColumns[aColumn]);
    }
}
