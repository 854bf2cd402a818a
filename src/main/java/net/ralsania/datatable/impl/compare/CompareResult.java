package net.ralsania.datatable.impl.compare;

import java.util.List;

/**
 * The outcome of a comparison: the row pairs (-1 where a side has no row), the common columns
 * (positions in the base and the compare table) and per pair the names of the columns whose
 * values differ.
 */
public record CompareResult(long[] baseRows, long[] compareRows, int[] baseColumns, int[] compareColumns,
        List<List<String>> differences) {
}
