/*
 * Names a library of tables by its name, optional label and URI, with an optional format catalog
 * for its values.
 */
package net.ralsania.datatable.library;

import java.net.URI;

import net.ralsania.datatable.formats.IFormatCatalog;

import org.jspecify.annotations.Nullable;

/**
 * A library of tables.
 */
public interface IDataTableLibrary {

    String getName();

    @Nullable
    String getLabel();

    URI getUri();

    @Nullable
    IFormatCatalog getFormatCatalog();
}
