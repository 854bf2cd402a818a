package net.ralsania.datatable.metadata;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The metadata of a library: its study name, meta values (StandardName, StandardVersion,
 * DefineVersion, CtPackages, SourceUri) and tables.
 */
public interface IMetadataLibrary {

    @Nullable
    String getName();

    Optional<Object> getMetaValue(String aKey);

    /**
     * The table of that name, ignoring case.
     */
    Optional<IDataTableMetadata> getDataTable(String aName);
}
