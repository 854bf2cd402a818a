package net.ralsania.datatable;

import net.ralsania.datatable.values.IDataValue;

/**
 * Access to the values of one column.
 */
@FunctionalInterface
public interface IDataTableColumn {

    IDataValue getDataValue(long aRow);
}
