/*
 * Gives access to an open table: its optional name and URI, its metadata, and the table itself for
 * reading rows.
 */
package net.ralsania.datatable.manager;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * A reference to an open table.
 */
public interface IDataTableRef {

    @Nullable
    String getName();

    @Nullable
    String getUri();

    DataTableMeta getMetaData();

    IDataTable getTable();
}
