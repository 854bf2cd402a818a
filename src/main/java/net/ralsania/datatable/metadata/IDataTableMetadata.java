/*
 * Describes one table: its name, optional label and ordered column list. Implementations without a
 * URI or extra meta values can keep the defaults.
 */
package net.ralsania.datatable.metadata;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The metadata of one table and its columns.
 */
public interface IDataTableMetadata {

    String getName();

    @Nullable
    String getLabel();

    List<IColumnMetadata> getColumns();

    /**
     * The column of that name, ignoring case.
     */
    default Optional<IColumnMetadata> getColumn(String aColumnName) {
        // A linear scan. If two column names differ only by case, the first in list order wins.
        return getColumns().stream().filter(c -> c.getName().equalsIgnoreCase(aColumnName)).findFirst();
    }

    default @Nullable URI getTableURI() {
        return null;
    }

    default Set<String> getMetaKeys() {
        return Set.of();
    }

    default Optional<Object> getMetaValue(String aKey) {
        return Optional.empty();
    }
}
