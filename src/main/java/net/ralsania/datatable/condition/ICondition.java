package net.ralsania.datatable.condition;

import net.ralsania.datatable.IDataTable;

/**
 * A row filter; the library's caller hands it in.
 */
@FunctionalInterface
public interface ICondition {

    boolean matches(IDataTable aTable, long aRow);
}
