/*
 * Loads tables for the local manager. It reads the columns of a folder member without its rows,
 * and reads a whole table through the provider factory, chosen by URI and an optional format.
 */
package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.net.URI;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.folder.FolderMember;
import net.ralsania.datatable.provider.ILoadingProgressListener;

import org.jspecify.annotations.Nullable;

class DataTableLoadSupport {

    /**
     * The columns of a member, read from its file without its rows.
     */
    Stream<DataTableColumnMeta> getColumns(ILibraryMember aMember) {
        // Only folder members carry columns read ahead of time; any other kind of member yields an
        // empty stream instead of failing.
        return aMember instanceof FolderMember fm ? fm.getColumns().stream() : Stream.empty();
    }

    IDataTable getDataTable(URI aUri, @Nullable FileInfo aFormat, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        // The format and listener are passed to the factory unchanged, nulls included.
        return DataTableProviderFactory.getFactory().provide(aUri, aFormat, aListener);
    }
}
