package net.ralsania.datatable;

import org.jspecify.annotations.Nullable;

/**
 * Access to the values of one row.
 */
public interface IDataTableRow {

    @Nullable
    Object getValue(int aColumn);
}
