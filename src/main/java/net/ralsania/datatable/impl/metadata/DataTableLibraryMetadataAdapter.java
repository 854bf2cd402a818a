/*
 * Presents a fixed list of tables as a metadata library. Tables are looked up by name, and meta
 * values come from the overlay library alone, so with no overlay every meta value is absent.
 */
package net.ralsania.datatable.impl.metadata;

import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

/**
 * A library's metadata over a list of tables, with the meta values of an optional overlay.
 */
@RequiredArgsConstructor
public class DataTableLibraryMetadataAdapter implements IMetadataLibrary {

    @Getter
    private final @Nullable String name;
    private final @Nullable IMetadataLibrary overlay;
    @Getter
    private final List<IDataTableMetadata> dataTables;

    /**
     * An adapter with no name, no overlay and no tables, so every lookup comes back empty.
     */
    public static DataTableLibraryMetadataAdapter empty() {
        return new DataTableLibraryMetadataAdapter(null, null, List.of());
    }

    @Override
    public Optional<Object> getMetaValue(String aKey) {
        return overlay != null ? overlay.getMetaValue(aKey) : Optional.empty();
    }

    @Override
    public Optional<IDataTableMetadata> getDataTable(String aName) {
        // Names match ignoring case; with duplicates the earlier table in the list wins.
        return dataTables.stream().filter(t -> t.getName().equalsIgnoreCase(aName)).findFirst();
    }
}
