// Stand-in for the Define-XML conformance engine: one rule, read from a JSON file such as
// {"id": "DD0001", "severity": "ERROR", "message": "ItemDef without Length",
//  "xpath": "//odm:ItemDef[not(@Length)]", "defineVersions": ["2.1"], "requires": "ct"}.
// defineVersions (major.minor) and requires ("ct", "folder" or "library") are optional.
package net.ralsania.cdisc.define.conformance.rule;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import net.ralsania.cdisc.define.conformance.report.Severity;

import org.jspecify.annotations.Nullable;

public record ConformanceRule(@JsonProperty(required = true) String id,
        @JsonProperty(required = true) Severity severity, @JsonProperty(required = true) String message,
        @JsonProperty(required = true) String xpath, @Nullable List<String> defineVersions,
        @Nullable String requires) {
}
