/*
 * Ranks a finding as an error or a warning.
 */
package net.ralsania.datatable.report;

public enum Severity {
    ERROR, WARNING
}
