// Stand-in for the Define-XML conformance engine: the findings of a validation and the outcome of
// each rule, in rule order.
package net.ralsania.cdisc.define.conformance.engine;

import java.util.List;

import net.ralsania.cdisc.define.conformance.report.ConformanceFinding;
import net.ralsania.cdisc.define.conformance.report.RuleExecution;

public record DefineConformanceReport(List<ConformanceFinding> findings, List<RuleExecution> executions) {
}
