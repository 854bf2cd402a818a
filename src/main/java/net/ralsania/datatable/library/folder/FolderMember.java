/*
 * Represents one table file in a folder library as a library member, with its name taken from the
 * file name and its column metadata read on demand through the data table provider factory.
 * Equality and hash code depend only on the owning library and the file path, so the derived name
 * and the cached columns never affect them.
 */
package net.ralsania.datatable.library.folder;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

@EqualsAndHashCode
public class FolderMember implements ILibraryMember {

    private static final System.Logger LOGGER = System.getLogger(FolderMember.class.getName());

    @Getter
    private final FolderLibrary library;

    @Getter
    @EqualsAndHashCode.Exclude
    private final String name;

    private final Path file;
    @EqualsAndHashCode.Exclude
    private @Nullable List<DataTableColumnMeta> columns;

    public FolderMember(FolderLibrary aLibrary, Path aFile) {
        this.library = aLibrary;
        this.file = aFile;
        // A path with no file-name element, such as a root, returns null from getFileName, so the
        // whole path string is used instead; for example, adsl.sas7bdat becomes ADSL.
        final String fileName = aFile.getFileName() != null ? aFile.getFileName().toString() : aFile.toString();
        // member name is the upper-cased file name without its extension
        this.name = CDT.getBeforeLast(fileName, '.').toUpperCase(Locale.ROOT);
    }

    @Override
    public @Nullable String getLabel() {
        return null;
    }

    @Override
    public URI getUri() {
        return file.toUri();
    }

    public List<DataTableColumnMeta> getColumns() {
        // columns are read lazily on first access
        if (columns == null) {
            columns = loadColumns();
        }
        return columns;
    }

    private List<DataTableColumnMeta> loadColumns() {
        try {
            // The provider gets this member and its file info, with no progress listener and no
            // options. A null result, or any IOException or RuntimeException, ends in a fresh
            // empty list, and the failure is logged only at DEBUG.
            final DataTableMeta meta = DataTableProviderFactory.getFactory()
                    .provideMetaData(this, getFileInfo(), null, Collections.emptyMap());
            if (meta != null) {
                return new ArrayList<>(Arrays.asList(meta.getColumns()));
            }
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.DEBUG,
                    "Could not read columns for library member " + name + ": " + ex.getMessage(), ex);
        }
        return new ArrayList<>();
    }
}
