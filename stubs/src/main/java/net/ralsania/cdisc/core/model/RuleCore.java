// Stand-in for the CORE rules engine's rule model: the "Core" block of a rule, holding its CORE id.
package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
public class RuleCore {

    @JsonProperty("Id")
    private @Nullable String id;
}
