package net.ralsania.datatable.compare;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * How two tables are compared: the key columns that pair rows (none: rows pair by position),
 * whether column names match case-sensitively, and the tolerance within which numbers are equal.
 */
@Getter
@Builder
public class CompareConfig {

    private final boolean columnNameCaseSensitive;
    private final String @Nullable [] keyColumns;
    private final double numericTolerance;
}
