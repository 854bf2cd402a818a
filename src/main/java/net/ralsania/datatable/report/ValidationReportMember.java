/*
 * Holds the findings of one dataset, identified by domain and an optional file name; the findings
 * list defaults to empty.
 */
package net.ralsania.datatable.report;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The findings of one dataset.
 */
@Value
@Builder
public class ValidationReportMember {

    String domain;
    @Nullable
    String fileName;
    @Builder.Default
    List<ValidationFinding> findings = List.of();
}
