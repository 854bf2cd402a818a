// Stand-in for the Define-XML conformance engine: one node of a define.xml that a rule's XPath
// selected, named by its element (and attribute, for an attribute node).
package net.ralsania.cdisc.define.conformance.report;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@Builder
public class ConformanceFinding {

    String ruleId;
    Severity severity;
    String message;
    @Nullable String element;
    @Nullable String attribute;
    @Nullable String xpath;
    /** Line and column stay null: the stand-in reads the document with DOM, which keeps no positions. */
    @Nullable Integer line;
    @Nullable Integer column;
}
