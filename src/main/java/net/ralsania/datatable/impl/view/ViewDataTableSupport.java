package net.ralsania.datatable.impl.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

/**
 * Builds views and merges of tables.
 */
public class ViewDataTableSupport {

    public IDataTable createViewTable(IDataTable aTable, IDataTableView aView, @Nullable ICondition aCondition,
            @Nullable DataTableOrder aOrder) {
        return new ViewDataTable(aTable, aView, aCondition, aOrder);
    }

    public IDataTable createViewTableWithColumns(IDataTable aTable, IDataTableView aView,
            @Nullable ICondition aCondition, @Nullable DataTableOrder aOrder, Stream<DataTableColumnMeta> aColumns) {
        return new ViewDataTable(aTable, aView, aCondition, aOrder, aColumns);
    }

    /**
     * A view with a new condition and order: on a view, over its base table with its view and
     * columns (so the old condition and order are dropped); else a native-order view.
     */
    public IDataTable createViewTableFromBase(IDataTable aTable, @Nullable ICondition aCondition,
            @Nullable DataTableOrder aOrder) {
        if (aTable instanceof ViewDataTable v) {
            final DataTableColumnMeta[] cols = v.getBaseViewColumns();
            return cols == null ? createViewTable(v.getTable(), v.getView(), aCondition, aOrder)
                    : createViewTableWithColumns(v.getTable(), v.getView(), aCondition, aOrder, Arrays.stream(cols));
        }
        return createViewTable(aTable, NativeOrderView.INSTANCE, aCondition, aOrder);
    }

    /**
     * The tables side by side, row i with row i, as many rows as the first table. A column whose
     * name is already taken is left out. The meta is the given one, else the first table's.
     */
    public IDataTable mergeTables(@Nullable DataTableMeta aMeta, List<IDataTable> aTables) {
        final DataTableMeta meta = aMeta != null ? aMeta : aTables.get(0).getMetaData();
        final Set<String> names = new HashSet<>();
        final List<DataTableColumnMeta> cols = new ArrayList<>();
        final List<IDataTableColumn> access = new ArrayList<>();
        for (IDataTable t : aTables) {
            final DataTableColumnMeta[] tc = t.getMetaData().getColumns();
            for (int i = 0; i < tc.length; i++) {
                final String name = tc[i].getName();
                if (names.add(meta.isColumnNameCaseSensitive() ? name : name.toUpperCase(Locale.ROOT))) {
                    cols.add(DataTableColumnMeta.builderFrom(tc[i]).index(cols.size()).build());
                    access.add(t.getColumn(i));
                }
            }
        }
        return new ColumnCachedDataTable(DataTableMeta.builderFrom(meta)
                .columns(cols.toArray(DataTableColumnMeta[]::new)).rowCount(aTables.get(0).getRowCount()).build(),
                access.toArray(IDataTableColumn[]::new));
    }

    /**
     * A view of the key table with one row per base row: the first key row whose by values equal
     * the base row's, else no row. It shows the key columns given, else all key table columns.
     */
    public IDataTable alignKeyTableForMerge(IDataTable aBase, IDataTable aKey, List<String> aByColumns,
            String @Nullable [] aKeyColumns) {
        final String[] by = aByColumns.toArray(String[]::new);
        final int[] keyBy = DataTableSupport.indexes(aKey.getMetaData(), by);
        final int[] baseBy = DataTableSupport.indexes(aBase.getMetaData(), by);
        final Map<List<IDataValue>, Long> first = new HashMap<>();
        for (long r = 0; r < aKey.getRowCount(); r++) {
            first.putIfAbsent(DataTableSupport.key(aKey, r, keyBy), r);
        }
        final IDataBufferNumeric rows = DataBufferFactory.get().createForRange(-1, aKey.getRowCount() - 1);
        rows.setExpectedSize((int) aBase.getRowCount());
        for (long r = 0; r < aBase.getRowCount(); r++) {
            rows.addValue(first.getOrDefault(DataTableSupport.key(aBase, r, baseBy), -1L));
        }
        final IDataTableView view = new DataTableViewBuffer(rows);
        return aKeyColumns == null ? createViewTable(aKey, view, null, null)
                : createViewTableWithColumns(aKey, view, null, null, aKey.getMetaData().getColumns(aKeyColumns));
    }

    /**
     * The base table with the key table's key columns of the matching row (first match) beside
     * each row.
     */
    public IDataTable mergeKeyTable(IDataTable aBase, IDataTable aKey, String[] aByColumns, String[] aKeyColumns) {
        return mergeTables(null, List.of(aBase, alignKeyTableForMerge(aBase, aKey, List.of(aByColumns), aKeyColumns)));
    }
}
