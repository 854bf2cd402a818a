package net.ralsania.datatable.report;

import lombok.Builder;
import lombok.Value;

/**
 * A rule that was not run on a dataset, and why.
 */
@Value
@Builder
public class SkippedRuleEntry {

    String coreId;
    String dataset;
    String reason;
}
