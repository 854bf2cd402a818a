/*
 * Routes table files to the Dataset-JSON reader. getFileInfo maps a file name's extension to one
 * of DsjProviderSupplier's formats. provide and provideMetaData accept a format only when its UUID
 * matches one of those formats and read it through DsjProviderSupplier; otherwise they throw an
 * IOException or return null.
 */
package net.ralsania.datatable.impl.provider;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.dsj.DsjProviderSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Finds the reader of a table file by its format; Dataset-JSON is the one format served.
 */
public final class DataTableProviderFactory {

    private static final DataTableProviderFactory INSTANCE = new DataTableProviderFactory();

    private DataTableProviderFactory() {
    }

    public static DataTableProviderFactory getFactory() {
        return INSTANCE;
    }

    /**
     * The format whose extension the file name has, or null when no provider reads it.
     */
    public @Nullable FileInfo getFileInfo(String aFileName) {
        // Only the file's extension is lowercased, so an entry's extension must itself be
        // lowercase to match. If an entry's extension were "json", "DM.JSON" and "dm.json" would
        // both find it.
        final String ext = CDT.getAfterLast(aFileName, '.').toLowerCase(Locale.ROOT);
        return DsjProviderSupplier.FIS.stream().filter(fi -> fi.getFileExtension().equals(ext)).findFirst()
                .orElse(null);
    }

    public @Nullable DataTableMeta provideMetaData(ILibraryMember aMember, @Nullable FileInfo aFormat,
            @Nullable ILoadingProgressListener aListener, Map<String, String> aOptions) throws IOException {
        // An explicit format wins over the one the member reports.
        final FileInfo format = aFormat != null ? aFormat : aMember.getFileInfo();
        return isDsj(format) ? DsjProviderSupplier.readMetaData(aMember.getUri()) : null;
    }

    public IDataTable provide(URI aUri, @Nullable FileInfo aFormat, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        // Without a format, the extension of the URI path decides.
        final FileInfo format = aFormat != null ? aFormat : getFileInfo(aUri.getPath());
        if (!isDsj(format)) {
            throw new IOException("No table provider for %s!".formatted(aUri));
        }
        return DsjProviderSupplier.read(aUri, aListener);
    }

    private static boolean isDsj(@Nullable FileInfo aFormat) {
        // Formats match by UUID, so an equal FileInfo from elsewhere is accepted too.
        return aFormat != null && DsjProviderSupplier.FIS.stream().anyMatch(fi -> fi.getUuid().equals(aFormat.getUuid()));
    }
}
