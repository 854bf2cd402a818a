package net.ralsania.datatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * A list of a table's column metas, edited by column name (matched as the table matches names).
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class MetaColumnList {

    private final List<DataTableColumnMeta> columns;
    private final boolean caseSensitive;

    /**
     * The table's columns, read-only.
     */
    public static MetaColumnList wrap(IDataTable aTable) {
        return new MetaColumnList(List.of(aTable.getMetaData().getColumns()),
                aTable.getMetaData().isColumnNameCaseSensitive());
    }

    /**
     * An editable copy.
     */
    public MetaColumnList copy() {
        return new MetaColumnList(new ArrayList<>(columns), caseSensitive);
    }

    public MetaColumnList removeAllForName(String... aNames) {
        columns.removeIf(c -> Arrays.stream(aNames)
                .anyMatch(n -> caseSensitive ? n.equals(c.getName()) : n.equalsIgnoreCase(c.getName())));
        return this;
    }

    public String[] getNames() {
        return columns.stream().map(DataTableColumnMeta::getName).toArray(String[]::new);
    }
}
