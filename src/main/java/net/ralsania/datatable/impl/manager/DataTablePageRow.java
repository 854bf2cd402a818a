/*
 * Exposes one row of a page as a row object: it holds the page and the row number and passes each
 * column read to page.getValue.
 */
package net.ralsania.datatable.impl.manager;

import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.manager.IDataTablePage;

import org.jspecify.annotations.Nullable;

/**
 * One row of a page.
 */
@RequiredArgsConstructor
public class DataTablePageRow implements IDataTableRow {

    private final IDataTablePage page;
    private final int row;

    @Override
    public @Nullable Object getValue(int aColumn) {
        return page.getValue(row, aColumn);
    }
}
