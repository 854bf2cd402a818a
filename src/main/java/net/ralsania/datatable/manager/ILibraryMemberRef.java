package net.ralsania.datatable.manager;

import net.ralsania.datatable.MetaTable;

import org.jspecify.annotations.Nullable;

/**
 * A reference to a table of a library.
 */
public interface ILibraryMemberRef {

    String getName();

    @Nullable
    String getLabel();

    @Nullable
    String getUri();

    @Nullable
    MetaTable getMetaData();
}
