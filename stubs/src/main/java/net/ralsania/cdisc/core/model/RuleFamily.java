// Stand-in for the CORE rules engine's rule families: the family a rule id belongs to.
package net.ralsania.cdisc.core.model;

import java.util.List;
import java.util.Locale;

public final class RuleFamily {

    private RuleFamily() {
    }

    /** "CORE", "FDA" or "PMDA" when the id starts with that word, else "CDISC". */
    public static String of(String aRuleId) {
        final String id = aRuleId.toUpperCase(Locale.ROOT);
        for (String family : List.of("CORE", "FDA", "PMDA")) {
            if (id.startsWith(family)) {
                return family;
            }
        }
        return "CDISC";
    }
}
