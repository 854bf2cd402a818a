/*
 * Names the kinds of finding a validation can report; rule violations are the only kind.
 */
package net.ralsania.datatable.report;

public enum FindingKind {
    RULE_VIOLATION
}
