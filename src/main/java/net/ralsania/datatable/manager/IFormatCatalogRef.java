package net.ralsania.datatable.manager;

import org.jspecify.annotations.Nullable;

/**
 * A reference to a format catalog.
 */
public interface IFormatCatalogRef {

    String getName();

    @Nullable
    String getUri();
}
