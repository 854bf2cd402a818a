package net.ralsania.datatable.impl;

import java.util.List;

import lombok.Getter;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.IDataValue;

/**
 * A table made of a meta (row count included) and one accessor per column.
 */
public class ColumnCachedDataTable extends AbstractDataTable {

    @Getter
    private final DataTableMeta metaData;
    private final IDataTableColumn[] columns;

    public ColumnCachedDataTable(DataTableMeta aMeta, IDataTableColumn[] aColumns) {
        this.metaData = aMeta;
        this.columns = aColumns;
    }

    /**
     * A table over in-memory columns, one list of values per column.
     */
    public static ColumnCachedDataTable of(DataTableMeta aMeta, List<? extends List<? extends IDataValue>> aColumns) {
        return new ColumnCachedDataTable(aMeta, aColumns.stream()
                .map(values -> (IDataTableColumn) row -> values.get((int) row)).toArray(IDataTableColumn[]::new));
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        return columns[aColumn].getDataValue(aRow);
    }

    @Override
    public IDataTableColumn getColumn(int aIndex) {
        return columns[aIndex];
    }
}
