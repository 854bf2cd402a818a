// Stand-in for the Define-XML conformance engine: the severity a conformance rule gives its findings.
package net.ralsania.cdisc.define.conformance.report;

public enum Severity {
    REJECT, ERROR, WARNING
}
