// Stand-in for the CDISC Library API client (a server that needs an account): a local folder, named by
// CDISC_LIBRARY_DIR (env) or cdisc.library.dir, holding ct/<id>.json and rules/<standard>-<version>.json.
package net.ralsania.cdisc.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.ralsania.cdisc.core.model.Rule;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class CoreLibraryAccess {

    public static final String ENV_CDISC_LIBRARY_DIR = "CDISC_LIBRARY_DIR";
    public static final String SP_CDISC_LIBRARY_DIR = "cdisc.library.dir";

    private final Path dir;

    /** Present when the setting (env first, blank = unset) names a folder. */
    public static Optional<CoreLibraryAccess> openIfConfigured() {
        for (String value : new String[] {System.getenv(ENV_CDISC_LIBRARY_DIR),
                System.getProperty(SP_CDISC_LIBRARY_DIR)}) {
            if (value != null && !value.isBlank()) {
                final Path dir = Path.of(value);
                return Files.isDirectory(dir) ? Optional.of(new CoreLibraryAccess(dir)) : Optional.empty();
            }
        }
        return Optional.empty();
    }

    /** The names of the CT package files, without extension, sorted. */
    public List<String> listCtPackageIds() {
        final Path ct = dir.resolve("ct");
        if (!Files.isDirectory(ct)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(ct)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - ".json".length())).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The rules of {@code rules/<enc standard>-<enc version>.json}; empty when there is none. */
    public List<Rule> loadRules(String aStandard, String aVersion) throws IOException {
        final Path file = dir.resolve("rules/" + RulePackageManifest.enc(aStandard) + "-"
                + RulePackageManifest.enc(aVersion) + ".json");
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        final Map<String, Rule> rules = RulePackageLoader.load(file).getRules();
        return rules != null ? new ArrayList<>(rules.values()) : List.of();
    }
}
