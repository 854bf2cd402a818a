// Stand-in for the Define-XML conformance engine: loads the rule corpus, one rule per *.json file
// (see ConformanceRule) in the folder named by COREJ_DEFINE_RULES_DIR or corej.define.rules.dir.
package net.ralsania.cdisc.define.conformance.rule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class RuleRepository {

    private static final String ENV_RULES_DIR = "COREJ_DEFINE_RULES_DIR";
    private static final String SP_RULES_DIR = "corej.define.rules.dir";

    private RuleRepository() {
    }

    /** Reads every rule of the configured folder, in file-name order. */
    public static List<ConformanceRule> loadDefault() {
        String dir = System.getenv(ENV_RULES_DIR);
        if (dir == null || dir.isBlank()) {
            dir = System.getProperty(SP_RULES_DIR);
        }
        if (dir == null || dir.isBlank()) {
            throw new IllegalStateException(ENV_RULES_DIR + " (or " + SP_RULES_DIR + ") is not set.");
        }
        final Path folder = Path.of(dir);
        if (!Files.isDirectory(folder)) {
            throw new IllegalStateException(ENV_RULES_DIR + " names no folder: " + folder + ".");
        }
        final ObjectMapper mapper = new ObjectMapper();
        final List<ConformanceRule> rules = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList()) {
                try {
                    rules.add(mapper.readValue(file.toFile(), ConformanceRule.class));
                } catch (IOException e) {
                    throw new UncheckedIOException("Can not read rule " + file + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rules;
    }
}
