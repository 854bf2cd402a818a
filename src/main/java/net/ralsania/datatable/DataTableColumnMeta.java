/*
 * Immutable meta of one column, built with a Lombok builder. builderFrom returns a builder seeded
 * with every field, so a copy can change single fields; CompareDataTable uses this to renumber
 * index. type defaults to STRING and metaData to an empty map, so getMetaData returns null for any
 * key that was never set.
 */
package net.ralsania.datatable;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The meta data of one table column. {@code index} is the column's position in the table whose
 * meta holds it.
 */
@Getter
@Builder(toBuilder = true)
public class DataTableColumnMeta {

    private final String name;
    private final @Nullable String label;
    private final int index;
    @Builder.Default
    private final DataValueType type = DataValueType.STRING;
    private final int length;
    private final @Nullable String nativeType;
    private final @Nullable String displayFormat;
    @Builder.Default
    private final Map<String, Object> metaData = Map.of();

    public static DataTableColumnMetaBuilder builderFrom(DataTableColumnMeta aSource) {
        return aSource.toBuilder();
    }

    public Set<String> getMetaDataKeys() {
        return metaData.keySet();
    }

    public @Nullable Object getMetaData(String aKey) {
        return metaData.get(aKey);
    }

    @Override
    public String toString() {
        // Only the name is returned, so a column prints as its name.
        return name;
    }
}
