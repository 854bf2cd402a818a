package net.ralsania.datatable.manager;

import java.util.NoSuchElementException;

import org.jspecify.annotations.Nullable;

/**
 * A range of rows of a table.
 */
public interface IDataTablePage {

    int getRowCount();

    @Nullable
    Object getValue(int aRowIndex, int aColumnIndex) throws NoSuchElementException;
}
