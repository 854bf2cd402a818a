/*
 * Shows a CompareResult as a table whose values are looked up on each access, not copied. The
 * constructor builds the meta once: _STATUS and _DIFFERENCES, followed by copies of the base
 * table's common columns renumbered to their new positions. getDataValue turns a row into its
 * base/compare row pair. It maps any column after the first two back to the source column through
 * the result's index arrays.
 */
package net.ralsania.datatable.impl.compare;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.values.DataValue;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The comparison of two tables, one row per row pair: _STATUS (EQUAL, DIFFERENT, BASE ONLY,
 * COMPARE ONLY), _DIFFERENCES (the names of the differing columns) and the common columns holding
 * the base value, or the compare value where the base has no row.
 */
public class CompareDataTable implements IDataTable {

    private final IDataTable base;
    private final IDataTable compare;
    private final CompareResult result;
    @Getter
    private final DataTableMeta metaData;

    public CompareDataTable(IDataTable aBase, IDataTable aCompare, CompareResult aResult) {
        base = aBase;
        compare = aCompare;
        result = aResult;
        // The common columns' meta comes from the base table, so their labels, types and display
        // formats follow the base.
        final DataTableColumnMeta[] common = IntStream.of(aResult.baseColumns())
                .mapToObj(aBase.getMetaData()::getColumn).toArray(DataTableColumnMeta[]::new);
        final DataTableColumnMeta[] cols = Stream.concat(
                Stream.of(DataTableColumnMeta.builder().name("_STATUS").label("Comparison status").build(),
                        DataTableColumnMeta.builder().name("_DIFFERENCES").label("Differing columns").build()),
                Stream.of(common)).toArray(DataTableColumnMeta[]::new);
        metaData = DataTableMeta.builder().name(aBase.getMetaData().getName())
                .label("Comparison of %s and %s".formatted(aBase.getMetaData().getName(),
                        aCompare.getMetaData().getName()))
                .columnNameCaseSensitive(aBase.getMetaData().isColumnNameCaseSensitive())
                .columns(IntStream.range(0, cols.length)
                        .mapToObj(i -> DataTableColumnMeta.builderFrom(cols[i]).index(i).build())
                        .toArray(DataTableColumnMeta[]::new))
                .rowCount(aResult.baseRows().length).build();
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        final long b = result.baseRows()[(int) aRow];
        final long c = result.compareRows()[(int) aRow];
        if (aColumn == 0) {
            // The order matters: a missing base row is checked first, then a missing compare row,
            // and only a full pair looks at its difference list. For example, b=3 and c=-1 gives
            // BASE ONLY.
            final String status = b < 0 ? "COMPARE ONLY" : c < 0 ? "BASE ONLY"
                    : result.differences().get((int) aRow).isEmpty() ? "EQUAL" : "DIFFERENT";
            return new DataValue(DataValueType.STRING, status);
        }
        if (aColumn == 1) {
            // An unpaired row, or an equal pair, has an empty list and so gives an empty string.
            return new DataValue(DataValueType.STRING, String.join(", ", result.differences().get((int) aRow)));
        }
        // Column 2 maps to common column 0. The base value wins whenever a base row exists, so the
        // compare side of a DIFFERENT pair is not shown here.
        return b >= 0 ? base.getDataValue(b, result.baseColumns()[aColumn - 2])
                : compare.getDataValue(c, result.compareColumns()[aColumn - 2]);
    }

    /**
     * The base table's catalog, which the common columns' display formats name.
     */
    @Override
    public @Nullable IFormatCatalog getFormatCatalog() {
        return base.getFormatCatalog();
    }
}
