package net.ralsania.datatable.library.folder;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.library.IDataTableLibrary;

import org.jspecify.annotations.Nullable;

/**
 * A folder of tables. Its URI is the folder, or the define.xml it was opened from; its name is
 * the folder name upper-cased.
 */
@Getter
public class FolderLibrary implements IDataTableLibrary {

    private final Path folder;
    private final URI uri;
    private final String name;
    @Setter
    private @Nullable IFormatCatalog formatCatalog;

    public FolderLibrary(Path aFolder, URI aUri) {
        this.folder = aFolder;
        this.uri = aUri;
        this.name = aFolder.getFileName() != null ? aFolder.getFileName().toString().toUpperCase(Locale.ROOT) : "";
    }

    @Override
    public @Nullable String getLabel() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
