/*
 * Builds result tables from a source table by grouping its rows on column values. frequencies
 * counts each distinct key in one pass and turns the counts into percents of the by-group total.
 * descStatTable first collects row numbers per by group, then computes the statistics per column.
 * Both sort their groups with DataTableSupport.compare and pass column value lists to table, which
 * wraps them in a ColumnCachedDataTable named after the source.
 */
package net.ralsania.datatable.impl.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.values.DataValue;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Frequency and descriptive statistics tables.
 */
public class StatisticsSupport {

    /**
     * The distinct value combinations of the columns (sorted) with COUNT and PERCENT; without
     * columns, one row holding the row count.
     */
    public IDataTable frequencyTable(IDataTable aTable, String... aColumns) {
        return frequencies(aTable, new int[0], DataTableSupport.indexes(aTable.getMetaData(), aColumns));
    }

    /**
     * As {@link #frequencyTable}, led by the by columns, with PERCENT within each by group.
     */
    public IDataTable frequencyTableBy(IDataTable aTable, DataTableColumnMeta[] aByColumns,
            DataTableColumnMeta[] aColumns) {
        return frequencies(aTable, indexes(aTable, aByColumns), indexes(aTable, aColumns));
    }

    /**
     * Per by group and column: VARIABLE, N, MEAN, STD (sample), MIN, MEDIAN, MAX of the numbers,
     * missing values left out.
     */
    public IDataTable descStatTable(IDataTable aTable, String @Nullable [] aByColumns, String... aColumns) {
        final DataTableMeta m = aTable.getMetaData();
        // A null by list acts like an empty one: every row falls into one group with an empty key.
        final int[] by = DataTableSupport.indexes(m, aByColumns != null ? aByColumns : new String[0]);
        final int[] cols = DataTableSupport.indexes(m, aColumns);
        final Map<List<IDataValue>, List<Long>> groups = new HashMap<>();
        for (long r = 0; r < aTable.getRowCount(); r++) {
            groups.computeIfAbsent(DataTableSupport.key(aTable, r, by), k -> new ArrayList<>()).add(r);
        }
        // The output starts with the source metas of the by columns; table re-indexes them later.
        final List<DataTableColumnMeta> outCols = new ArrayList<>(Arrays.stream(by).mapToObj(m::getColumn).toList());
        outCols.add(column("VARIABLE", "Variable", DataValueType.STRING));
        outCols.add(column("N", "Number of values", DataValueType.LONG));
        for (String s : new String[] { "MEAN", "STD", "MIN", "MEDIAN", "MAX" }) {
            // The label is the name in title case; for example, "MEDIAN" becomes "Median".
            outCols.add(column(s, s.charAt(0) + s.substring(1).toLowerCase(), DataValueType.DOUBLE));
        }
        final List<List<IDataValue>> values = emptyColumns(outCols.size());
        groups.keySet().stream().sorted(DataTableSupport::compare).forEachOrdered(g -> {
            for (int c : cols) {
                // Only non-missing Number values count. They are sorted so that MIN, MEDIAN and
                // MAX can be read by position.
                final double[] x = groups.get(g).stream().map(r -> aTable.getDataValue(r, c))
                        .filter(v -> !v.isMissingOrInvalid() && v.getValue() instanceof Number)
                        .mapToDouble(v -> ((Number) v.getValue()).doubleValue()).sorted().toArray();
                final int n = x.length;
                // With no numbers, n is 0 and the mean is NaN, which is written as a missing
                // value, as are STD, MIN, MEDIAN and MAX. N is still written as 0.
                final double mean = Arrays.stream(x).sum() / n;
                final double ss = Arrays.stream(x).map(v -> (v - mean) * (v - mean)).sum();
                final List<IDataValue> row = new ArrayList<>(g);
                row.add(new DataValue(DataValueType.STRING, m.getColumn(c).getName()));
                row.add(new DataValue(DataValueType.LONG, (long) n));
                // For x = {1, 2, 3, 4}: the mean is 2.5, ss is 5, STD is sqrt(5/3) ≈ 1.29, and
                // MEDIAN is (x[1] + x[2]) / 2 = 2.5. For odd n both indexes are equal, so n = 3
                // reads x[1] twice. STD needs at least two values.
                for (double v : new double[] { mean, n > 1 ? Math.sqrt(ss / (n - 1)) : Double.NaN, at(x, 0),
                        (at(x, (n - 1) / 2) + at(x, n / 2)) / 2, at(x, n - 1) }) {
                    row.add(new DataValue(DataValueType.DOUBLE, Double.isNaN(v) ? null : v));
                }
                // The row is spread by position: entry i goes to output column i.
                IntStream.range(0, row.size()).forEach(i -> values.get(i).add(row.get(i)));
            }
        });
        return table(m, outCols, values);
    }

    private static IDataTable frequencies(IDataTable aTable, int[] aBy, int[] aColumns) {
        final DataTableMeta m = aTable.getMetaData();
        // Each key holds the by values followed by the other columns, so the first aBy.length
        // entries of any key form its by group.
        final int[] all = IntStream.concat(Arrays.stream(aBy), Arrays.stream(aColumns)).toArray();
        final Map<List<IDataValue>, long[]> counts = new HashMap<>();
        final Map<List<IDataValue>, long[]> totals = new HashMap<>();
        for (long r = 0; r < aTable.getRowCount(); r++) {
            final List<IDataValue> key = DataTableSupport.key(aTable, r, all);
            counts.computeIfAbsent(key, k -> new long[1])[0]++;
            // With no by columns, every key's prefix is the empty list, so the total is the row
            // count and PERCENT is a share of all rows.
            totals.computeIfAbsent(key.subList(0, aBy.length), k -> new long[1])[0]++;
        }
        final List<DataTableColumnMeta> outCols = new ArrayList<>(Arrays.stream(all).mapToObj(m::getColumn).toList());
        outCols.add(column("COUNT", "Frequency Count", DataValueType.LONG));
        outCols.add(column("PERCENT", "Percent", DataValueType.DOUBLE));
        final List<List<IDataValue>> values = emptyColumns(outCols.size());
        counts.keySet().stream().sorted(DataTableSupport::compare).forEachOrdered(k -> {
            final long count = counts.get(k)[0];
            for (int i = 0; i < all.length; i++) {
                values.get(i).add(k.get(i));
            }
            values.get(all.length).add(new DataValue(DataValueType.LONG, count));
            // For example, a by group of 8 rows in which a combination occurs twice gives 100.0 *
            // 2 / 8 = 25.0.
            values.get(all.length + 1).add(new DataValue(DataValueType.DOUBLE,
                    100.0 * count / totals.get(k.subList(0, aBy.length))[0]));
        });
        return table(m, outCols, values);
    }

    private static int[] indexes(IDataTable aTable, DataTableColumnMeta[] aColumns) {
        return DataTableSupport.indexes(aTable.getMetaData(),
                Arrays.stream(aColumns).map(DataTableColumnMeta::getName).toArray(String[]::new));
    }

    private static DataTableColumnMeta column(String aName, String aLabel, DataValueType aType) {
        return DataTableColumnMeta.builder().name(aName).label(aLabel).type(aType).build();
    }

    /**
     * The sorted numbers' value at the index, NaN when there is none.
     */
    private static double at(double[] aSorted, int aIndex) {
        // Index -1 (from n = 0) and index n both land here.
        return aIndex >= 0 && aIndex < aSorted.length ? aSorted[aIndex] : Double.NaN;
    }

    private static List<List<IDataValue>> emptyColumns(int aCount) {
        // The outer list is unmodifiable; each inner list is an ArrayList that rows are added to.
        return IntStream.range(0, aCount).mapToObj(i -> (List<IDataValue>) new ArrayList<IDataValue>()).toList();
    }

    /**
     * A table named as the source, of the columns (re-indexed) and values.
     */
    private static IDataTable table(DataTableMeta aSource, List<DataTableColumnMeta> aColumns,
            List<List<IDataValue>> aValues) {
        // Column indexes are reset to 0.. in output order. The row count comes from the first
        // column, which every output row fills.
        final DataTableMeta meta = DataTableMeta.builder().name(aSource.getName()).label(aSource.getLabel())
                .columnNameCaseSensitive(aSource.isColumnNameCaseSensitive())
                .columns(IntStream.range(0, aColumns.size())
                        .mapToObj(i -> DataTableColumnMeta.builderFrom(aColumns.get(i)).index(i).build())
                        .toArray(DataTableColumnMeta[]::new))
                .rowCount(aValues.get(0).size()).build();
        return ColumnCachedDataTable.of(meta, aValues);
    }
}
