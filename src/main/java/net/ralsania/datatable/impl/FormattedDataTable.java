/*
 * Delegates meta, row count, real row index and values to the wrapped table and replaces only the
 * format catalog. The getFormattedDataValue inherited from IDataTable therefore looks up display
 * formats in this catalog.
 */
package net.ralsania.datatable.impl;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.values.IDataValue;

/**
 * A table shown with another format catalog.
 */
@RequiredArgsConstructor
public class FormattedDataTable implements IDataTable {

    private final IDataTable table;
    @Getter
    private final IFormatCatalog formatCatalog;

    @Override
    public DataTableMeta getMetaData() {
        return table.getMetaData();
    }

    @Override
    public long getRowCount() {
        // getRowCount is forwarded explicitly, so a wrapped table that overrides it keeps its own
        // count instead of the meta's.
        return table.getRowCount();
    }

    @Override
    public long getRealRowIndex(long aRow) {
        return table.getRealRowIndex(aRow);
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        return table.getDataValue(aRow, aColumn);
    }
}
