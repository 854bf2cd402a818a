package net.ralsania.datatable.metadata;

import java.util.Optional;
import java.util.Set;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The metadata of one column: its shape and its study metadata (key sequence, role, codelist).
 * The shape defaults to an unknown text column.
 */
public interface IColumnMetadata {

    String getName();

    int getKeySequence();

    boolean isByGroup();

    @Nullable
    String getCore();

    @Nullable
    String getRole();

    @Nullable
    String getCodelist();

    default @Nullable String getLabel() {
        return null;
    }

    default @Nullable String getDisplayFormat() {
        return null;
    }

    default int getIndex() {
        return -1;
    }

    default DataValueType getType() {
        return DataValueType.STRING;
    }

    default int getLength() {
        return 0;
    }

    default @Nullable String getNativeType() {
        return null;
    }

    default Set<String> getMetaKeys() {
        return Set.of();
    }

    default Optional<Object> getMetaValue(String aKey) {
        return Optional.empty();
    }
}
