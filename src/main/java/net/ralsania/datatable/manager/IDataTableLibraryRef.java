package net.ralsania.datatable.manager;

import org.jspecify.annotations.Nullable;

/**
 * A reference to a library of a manager.
 */
public interface IDataTableLibraryRef {

    String getName();

    @Nullable
    String getLabel();

    @Nullable
    String getUri();
}
