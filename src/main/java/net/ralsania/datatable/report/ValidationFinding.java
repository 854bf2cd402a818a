/*
 * Holds one immutable finding: its source, rule, kind, severity and message, plus the variable
 * names it concerns, which are empty unless set.
 */
package net.ralsania.datatable.report;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * One finding of a rule.
 */
@Value
@Builder
public class ValidationFinding {

    String source;
    String ruleId;
    FindingKind kind;
    Severity severity;
    String message;
    @Builder.Default
    List<String> variableNames = List.of();
}
