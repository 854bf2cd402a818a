// Stand-in for the CORE rules engine's rule model: one rule as CDISC publishes CORE rules in JSON
// (Core, Description, Scope, Check, Outcome).
package net.ralsania.cdisc.core.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
public class Rule {

    /** The key of the rule in its package. */
    @Nullable
    String id;
    @JsonProperty("Core")
    private @Nullable RuleCore core;
    @JsonProperty("Description")
    private @Nullable String description;
    @JsonProperty("Scope")
    private @Nullable Scope scope;
    @JsonProperty("Check")
    private @Nullable Check check;
    @JsonProperty("Outcome")
    private @Nullable Outcome outcome;

    public record Scope(@JsonProperty("Domains") @Nullable Domains domains) {
    }

    public record Domains(@JsonProperty("Include") @Nullable List<String> include) {
    }

    /** "all": every condition holds on a row; "any": at least one does. */
    public record Check(@Nullable List<Condition> all, @Nullable List<Condition> any) {

        public List<Condition> conditions() {
            return all != null ? all : any != null ? any : List.of();
        }

        public boolean matchesAny() {
            return all == null && any != null;
        }
    }

    /**
     * A test of one column: operator empty, non_empty, equal_to or not_equal_to; the value is as JSON gives
     * it (text, number or a list).
     */
    public record Condition(@Nullable String name, @Nullable String operator, @Nullable Object value) {
    }

    public record Outcome(@JsonProperty("Message") @Nullable String message) {
    }
}
