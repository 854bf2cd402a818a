// Stand-in for the CORE rules engine's rule package: {"rules": {"<id>": rule}}.
package net.ralsania.cdisc.core.model;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
public class RulePackage {

    private @Nullable Map<String, Rule> rules;

    /** Each rule takes its key as its id. */
    @JsonProperty("rules")
    void setRules(@Nullable Map<String, Rule> aRules) {
        if (aRules != null) {
            aRules.forEach((id, rule) -> rule.id = id);
        }
        rules = aRules;
    }
}
