// Stand-in for the CORE rules engine's rules-directory manifest: packages.json,
// {"packages": [{"family", "standard", "version", "file"}]}.
package net.ralsania.cdisc.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public record RulePackageManifest(List<Entry> packages) {

    public RulePackageManifest {
        packages = packages != null ? packages : List.of();
    }

    public record Entry(String family, String standard, String version, String file) {
    }

    /** Reads {@code packages.json} of the rules directory. */
    public static RulePackageManifest load(Path aDir) throws IOException {
        return RulePackageLoader.MAPPER.readValue(aDir.resolve("packages.json").toFile(),
                RulePackageManifest.class);
    }

    /** The package of that family (ignoring case), standard and version (both compared encoded). */
    public Optional<Entry> find(String aFamily, String aStandard, String aVersion) {
        return packages.stream()
                .filter(e -> aFamily.equalsIgnoreCase(e.family()) && enc(aStandard).equals(enc(e.standard()))
                        && enc(aVersion).equals(enc(e.version())))
                .findFirst();
    }

    /** Lower case, '.' as '-': "SDTMIG" gives "sdtmig", "3.4" gives "3-4". */
    public static String enc(String aValue) {
        return aValue.toLowerCase(Locale.ROOT).replace('.', '-');
    }
}
