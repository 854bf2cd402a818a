package net.ralsania.datatable.library;

import java.net.URI;

import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * A table of a library.
 */
public interface ILibraryMember {

    String getName();

    @Nullable
    String getLabel();

    URI getUri();

    /**
     * The format of the member's file, by its extension; null when no provider reads it.
     */
    default @Nullable FileInfo getFileInfo() {
        return DataTableProviderFactory.getFactory().getFileInfo(getUri().getPath());
    }
}
