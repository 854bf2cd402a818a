package net.ralsania.datatable.report;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The result of a check of a library: one member per dataset checked, and the rules skipped.
 */
@Value
@Builder
public class ValidationReport {

    @Builder.Default
    List<ValidationReportMember> members = List.of();
    @Builder.Default
    List<SkippedRuleEntry> skippedRules = List.of();
}
