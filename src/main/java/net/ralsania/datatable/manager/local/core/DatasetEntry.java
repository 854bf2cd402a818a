package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

/**
 * A dataset handed to the CORE engine: the member, its domain and file name, and its table opened
 * when the engine asks for it.
 */
record DatasetEntry(IDataTableManager manager, ILibraryMemberRef member, String domain, @Nullable String fileName) {

    IDataTable table() {
        try {
            return manager.getDataTableRef(member, null, null).getTable();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
