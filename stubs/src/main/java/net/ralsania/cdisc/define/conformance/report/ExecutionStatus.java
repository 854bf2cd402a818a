// Stand-in for the Define-XML conformance engine: whether a rule ran on a document, or why not.
package net.ralsania.cdisc.define.conformance.report;

public enum ExecutionStatus {
    EXECUTED, SKIPPED_MISSING_CT, SKIPPED_MISSING_FOLDER, SKIPPED_MISSING_LIBRARY, NOT_APPLICABLE_VERSION
}
