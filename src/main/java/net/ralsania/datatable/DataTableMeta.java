/*
 * Immutable table meta built with a Lombok builder. Every lookup by name goes through
 * getColumnIndex, so the case-sensitivity flag applies alike to getColumns, getColumn(String) and
 * containsColumn. getColumns and containsColumn pass over absent names, while getColumn(String)
 * throws NoSuchElementException. rowCount is a stored value, not counted from any data.
 */
package net.ralsania.datatable;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableOrder;

import org.jspecify.annotations.Nullable;

/**
 * The meta data of a table: name, columns, row count and the condition and order it was made
 * with. Column names are matched as {@link #isColumnNameCaseSensitive()} says.
 */
@Getter
@Builder(toBuilder = true)
public class DataTableMeta {

    private final @Nullable String name;
    private final @Nullable String label;
    private final @Nullable URI tableURI;
    @Builder.Default
    private final DataTableColumnMeta[] columns = new DataTableColumnMeta[0];
    private final @Nullable ICondition condition;
    private final @Nullable DataTableOrder order;
    private final boolean columnNameCaseSensitive;
    private final long rowCount;
    @Builder.Default
    private final Map<String, Object> metaData = Map.of();

    public static DataTableMetaBuilder builderFrom(DataTableMeta aSource) {
        return aSource.toBuilder();
    }

    /**
     * The columns found among the names, in the order asked; absent names are left out.
     */
    public Stream<DataTableColumnMeta> getColumns(String[] aNames) {
        // A name given twice yields its column twice. For example, on a case-insensitive meta,
        // {"AGE", "X", "age"} yields the AGE column twice when there is no column X.
        return Arrays.stream(aNames).mapToInt(this::getColumnIndex).filter(i -> i >= 0).mapToObj(i -> columns[i]);
    }

    public Stream<DataTableColumnMeta> getAllColumns() {
        return Arrays.stream(columns);
    }

    public int getColumnCount() {
        return columns.length;
    }

    public DataTableColumnMeta getColumn(int aIndex) {
        return columns[aIndex];
    }

    public DataTableColumnMeta getColumn(String aName) throws NoSuchElementException {
        final int idx = getColumnIndex(aName);
        if (idx < 0) {
            throw new NoSuchElementException("Column %s not found in table %s!".formatted(aName, name));
        }
        return columns[idx];
    }

    /**
     * The position of the named column, -1 when absent.
     */
    public int getColumnIndex(@Nullable String aName) {
        for (int i = 0; i < columns.length; i++) {
            final String cn = columns[i].getName();
            // The first match wins, so with duplicate column names only the earliest is ever
            // found. In case-sensitive mode Objects.equals lets a null name match nothing.
            if (columnNameCaseSensitive ? Objects.equals(cn, aName) : cn.equalsIgnoreCase(aName)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsColumn(String aName) {
        return getColumnIndex(aName) >= 0;
    }

    public @Nullable Object getMetaData(String aKey) {
        return metaData.get(aKey);
    }

    public static class DataTableMetaBuilder {
        public DataTableMetaBuilder setColumns(DataTableColumnMeta[] aColumns) {
            // Same as the generated columns setter, under a set-style name.
            return columns(aColumns);
        }
    }
}
