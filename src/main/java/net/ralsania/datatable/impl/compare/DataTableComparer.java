/*
 * Pairs the rows of two tables and records, for each pair, which common columns differ;
 * CompareDataTable presents the resulting CompareResult. compare() first finds the common columns
 * by name, then pairs rows by position or by key, then checks each full pair column by column with
 * same(). Name matching uses the config's case flag through find. The tables' own flags are used
 * only as a fallback, inside index.
 */
package net.ralsania.datatable.impl.compare;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.values.IDataValue;

/**
 * Compares a table with a base table, column by column over their common columns.
 */
@RequiredArgsConstructor
public class DataTableComparer {

    private final IDataTable base;
    private final IDataTable compare;
    private final CompareConfig config;

    /**
     * Pairs rows by the key values (in base order, then the compare rows left), else by position.
     */
    public CompareResult compare() {
        final DataTableMeta bm = base.getMetaData();
        // Common columns keep the base table's order; columns found in only one table are left
        // out.
        final int[] bc = IntStream.range(0, bm.getColumnCount())
                .filter(i -> find(compare.getMetaData(), bm.getColumn(i).getName()) >= 0).toArray();
        // cc[i] is the compare-table position of the column at base position bc[i].
        final int[] cc = Arrays.stream(bc).map(i -> find(compare.getMetaData(), bm.getColumn(i).getName())).toArray();
        final List<Long> baseRows = new ArrayList<>();
        final List<Long> compareRows = new ArrayList<>();
        final String[] keys = config.getKeyColumns();
        if (keys == null || keys.length == 0) {
            // Without keys, row r pairs with row r. For example, 3 base rows and 5 compare rows
            // give (0,0), (1,1), (2,2), (-1,3), (-1,4).
            for (long r = 0; r < Math.max(base.getRowCount(), compare.getRowCount()); r++) {
                baseRows.add(r < base.getRowCount() ? r : -1);
                compareRows.add(r < compare.getRowCount() ? r : -1);
            }
        } else {
            // A key column that neither find nor the meta's own lookup can match makes index throw
            // NoSuchElementException.
            final int[] bk = Arrays.stream(keys).mapToInt(k -> index(bm, k)).toArray();
            final int[] ck = Arrays.stream(keys).mapToInt(k -> index(compare.getMetaData(), k)).toArray();
            // Each key holds a FIFO queue of compare rows, so duplicate keys pair in order. The
            // first base row with key K takes the first compare row with K, the second takes the
            // second, and so on.
            final Map<List<IDataValue>, Queue<Long>> byKey = new HashMap<>();
            for (long r = 0; r < compare.getRowCount(); r++) {
                byKey.computeIfAbsent(DataTableSupport.key(compare, r, ck), k -> new ArrayDeque<>()).add(r);
            }
            // The compare row count is cast to int, so it must fit in an array.
            final boolean[] paired = new boolean[(int) compare.getRowCount()];
            for (long r = 0; r < base.getRowCount(); r++) {
                final Queue<Long> q = byKey.get(DataTableSupport.key(base, r, bk));
                // A base row whose key is absent, or whose queue is already used up, gets -1.
                final Long c = q == null ? null : q.poll();
                baseRows.add(r);
                compareRows.add(c == null ? -1 : c);
                if (c != null) {
                    paired[c.intValue()] = true;
                }
            }
            // Compare rows left unpaired are added after all base rows, in their own order, with
            // -1 as their base row.
            for (int r = 0; r < paired.length; r++) {
                if (!paired[r]) {
                    baseRows.add(-1L);
                    compareRows.add((long) r);
                }
            }
        }
        final List<List<String>> diffs = new ArrayList<>();
        for (int p = 0; p < baseRows.size(); p++) {
            final long b = baseRows.get(p);
            final long c = compareRows.get(p);
            // Only full pairs are checked; one-sided pairs get an empty list, and CompareDataTable
            // tells them apart by the -1 markers.
            diffs.add(b < 0 || c < 0 ? List.of() : IntStream.range(0, bc.length)
                    .filter(i -> !same(base.getDataValue(b, bc[i]), compare.getDataValue(c, cc[i])))
                    .mapToObj(i -> bm.getColumn(bc[i]).getName()).toList());
        }
        return new CompareResult(baseRows.stream().mapToLong(Long::longValue).toArray(),
                compareRows.stream().mapToLong(Long::longValue).toArray(), bc, cc, diffs);
    }

    /**
     * Both missing, numbers within the tolerance, or equal values.
     */
    private boolean same(IDataValue aBase, IDataValue aCompare) {
        // Missing and invalid count as alike, so a missing base value equals an invalid compare
        // value.
        if (aBase.isMissingOrInvalid() || aCompare.isMissingOrInvalid()) {
            return aBase.isMissingOrInvalid() && aCompare.isMissingOrInvalid();
        }
        if (aBase.getValue() instanceof Number b && aCompare.getValue() instanceof Number c) {
            // Any two numbers compare as doubles. For example, Long 3 and Double 3.0004 are equal
            // with tolerance 0.001; with tolerance 0 only exact matches pass.
            return Math.abs(b.doubleValue() - c.doubleValue()) <= config.getNumericTolerance();
        }
        // Other values use equals, so text must match exactly, including case and trailing blanks.
        return Objects.equals(aBase.getValue(), aCompare.getValue());
    }

    private int find(DataTableMeta aMeta, String aName) {
        return IntStream.range(0, aMeta.getColumnCount()).filter(i -> config.isColumnNameCaseSensitive()
                ? aMeta.getColumn(i).getName().equals(aName) : aMeta.getColumn(i).getName().equalsIgnoreCase(aName))
                .findFirst().orElse(-1);
    }

    private int index(DataTableMeta aMeta, String aName) {
        final int idx = find(aMeta, aName);
        // When find misses, getColumn retries with the meta's own case rule and throws
        // NoSuchElementException if that also fails.
        return idx >= 0 ? idx : aMeta.getColumn(aName).getIndex();
    }
}
