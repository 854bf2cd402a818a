// Stand-in for the Define-XML conformance engine: the outcome of one rule on one document.
package net.ralsania.cdisc.define.conformance.report;

import lombok.Value;

@Value
public class RuleExecution {

    String ruleId;
    ExecutionStatus status;
}
