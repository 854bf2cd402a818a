package net.ralsania.datatable.impl.view;

import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.view.IDataTableView;

/**
 * A view given by a buffer of base row numbers, -1 standing for no row.
 */
@RequiredArgsConstructor
public class DataTableViewBuffer implements IDataTableView {

    private final IDataBufferNumeric rows;

    @Override
    public long getRowCount(IDataTable aBase) {
        return rows.size();
    }

    @Override
    public long getBaseRow(IDataTable aBase, long aRow) {
        return rows.getLong(aRow);
    }
}
