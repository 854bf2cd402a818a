package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.ralsania.cdisc.core.CoreLibraryAccess;
import net.ralsania.cdisc.core.RulePackageManifest;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

public final class CoreCheckProperties {

  private static final System.Logger LOGGER = System.getLogger(CoreCheckProperties.class.getName());

  private static final String SDTMIG = "sdtmig";
  private static final String ADAMIG = "adamig";
  private static final String SENDIG = "sendig";
  public static final Property STANDARD =
      Property.forString(
          "CDISC Standard",
          "CDISC standard to validate against, e.g. sdtmig, sendig, adamig, cdashig.",
          "");
  public static final Property VERSION =
      Property.forString("Standard Version", "Standard version, e.g. 3-4 or 3.4.", "");
  public static final Property FAMILIES =
      Property.forString(
          "Rule Families",
          "Rule families to run: CDISC (IG conformance), CORE (engine rules),"
              + " FDA, PMDA. One rule package per family and standard+version"
              + " is loaded from the rules directory (via packages.json);"
              + " families without a matching package are skipped with a"
              + " warning. Rules fetched from the CDISC Library API carry"
              + " upstream CORE ids without family partitioning and load"
              + " unfiltered. Empty runs the default family (CDISC).",
          "CDISC");
  public static final Property USE_CASE =
      Property.forString("TIG Use Case", "Optional TIG use case identifier.", "");
  public static final Property DEFINE_VERSION =
      Property.forString("Define-XML Version", "Optional Define-XML version, e.g. 2-1 or 2.0.", "");
  public static final Property DEFINE_XML_PATH =
      Property.forFile(
          "Define-XML File",
          "Optional Define-XML used purely for metadata enrichment (codelists,"
              + " value-level metadata, controlled terminology). Does not"
              + " affect dataset enumeration. Pre-filled when the open library"
              + " already has a Define-XML attached. Leave blank to derive"
              + " metadata from the open library itself.",
          "");
  // Sentinel value meaning "the most recent CT package matching `standard`".
  public static final String CT_PACKAGE_RECENT = "<recent>";

  public static final Property CT_PACKAGES =
      Property.forString(
          "CT Packages",
          "Controlled terminology package IDs, one per line (e.g. sdtmct-2024-09-27)."
              + " The special value <recent> expands at run-time to the most recent"
              + " CT package matching the selected standard.",
          "");
  public record Context(
      @Nullable CoreLibraryAccess access,
      @Nullable IMetadataLibrary metadata,
      @Nullable List<String> otherLibraryNames) {
    public Context(
        @Nullable CoreLibraryAccess aAccess, @Nullable IMetadataLibrary aMetadata) {
      this(aAccess, aMetadata, null);
    }
  }
  public static final String RESOLVER_KEY_RULES = "core-check.rules";
  public static final Property USE_RULES =
      Property.forSomeOrAllOff(
          "Use Rules",
          "Which CORE rules to run. Leave at 'ALL' to run every rule resolved from the"
              + " current standard + version + rules sources, or open the picker to"
              + " pick a subset. Empty means all rules run.",
          "",
          RESOLVER_KEY_RULES);
  public static final String RESOLVER_KEY_TABLES = "core-check.tables";
  public static final Property USE_TABLES =
      Property.forSomeOrAllOff(
          "Use Data Sets",
          "Which data sets in the library to validate. Leave at 'ALL' to run every member,"
              + " or open the picker to pick a subset. Empty means all members are validated."
              + " The reference library (if any) is unaffected.",
          "",
          RESOLVER_KEY_TABLES);
  public static final Property REFERENCE_LIBRARY =
      Property.forString(
          "Reference Library",
          "Optional library providing reference datasets (e.g. SDTM domains"
              + " cross-referenced by ADaM rules). Datasets in the reference"
              + " library are loaded for the checks to see but are not"
              + " themselves validated.",
          "");
  public static final Property RULES_DIR =
      Property.forDirectory(
          "Rules Directory",
          "Directory containing rule package JSON files. When set, the base rule set"
                  + " is read from this directory: rules-templates.json plus one package"
                  + " per selected rule family, resolved via the directory's packages.json"
                  + " manifest. When blank, rules are fetched from the CDISC Library API."
                  + " Pre-filled on each dialog open from the operator-configured path"
                  + " (env CDISC_CORE_RULES_DIR or COREJ_RULES_DIR, system property"
                  + " cdisc.core.rules.dir or corej.rules.dir) when one is set — clear the"
                  + " field to use the API path instead.",
          "");
  public static final Property RULES_FILES =
      Property.forFiles(
          "Extra Rule Files",
          "Additional rule package files. These are always layered on top of the"
              + " base rule set (whether it came from the Rules Directory, the CDISC"
              + " Library API, or the built-in fallback).",
          "");
  public static final Property RULE_THREADS =
      Property.forInteger(
          "Rule Worker Threads",
          "Number of platform threads used to evaluate rules within a single dataset."
              + " Default 1 (rules evaluated sequentially on the calling thread). Higher"
              + " values fan rules out across worker threads — useful for big BDS tables."
              + " Values above the available CPU core count are clamped down. Datasets"
              + " themselves always validate one after another so peak heap stays low.",
          1L);
  public static final Property MAX_ERRORS_PER_RULE =
      Property.forInteger(
              "Max Findings per Rule",
              "Cap on findings reported per rule and dataset. Blank uses the engine"
                  + " default; 0 or a negative value means unlimited.",
              0L)
          .withDefaultValue("");
  public static final List<Property> ALL =
      List.of(
          STANDARD,
          VERSION,
          FAMILIES,
          USE_CASE,
          DEFINE_VERSION,
          DEFINE_XML_PATH,
          CT_PACKAGES,
          REFERENCE_LIBRARY,
          USE_TABLES,
          USE_RULES,
          RULES_DIR,
          RULES_FILES,
          RULE_THREADS,
          MAX_ERRORS_PER_RULE);

  /**
   * Default families offered when no rule-packages manifest is in effect.
   */
  static final List<String> FAMILY_FALLBACK = List.of("CDISC", "CORE", "FDA", "PMDA");

  private CoreCheckProperties() {}

  public static @Nullable String get(
      @Nullable Map<Property, String> aProperties, @Nullable Property aProperty) {
    if (aProperties == null || aProperty == null) {
      return aProperty != null ? aProperty.defaultValue() : null;
    }
    String lookupName = aProperty.name();
    for (Map.Entry<Property, String> e : aProperties.entrySet()) {
      if (e.getKey() != null && lookupName.equals(e.getKey().name())) {
        return e.getValue() != null ? e.getValue() : aProperty.defaultValue();
      }
    }
    return aProperty.defaultValue();
  }

  /**
   * Selected rule families from {@link #FAMILIES}, falling back to {@code
   * ["CDISC"]} when the property is unset.
   */
  public static List<String> families(@Nullable Map<Property, String> aProperties) {
    List<String> fams = parseList(get(aProperties, FAMILIES));
    return fams.isEmpty() ? List.of("CDISC") : fams;
  }

  /**
   * Split a multi-line / comma-separated text value into a list of trimmed
   * non-empty entries. Tolerates a null value (returns empty).
   */
  public static List<String> parseList(@Nullable String aValue) {
    if (aValue == null || aValue.isBlank()) {
      return List.of();
    }
    List<String> out = new ArrayList<>();
    for (String token : aValue.split("[\\r\\n,]")) {
      String trimmed = token.trim();
      if (!trimmed.isEmpty()) {
        out.add(trimmed);
      }
    }
    return out;
  }

  /**
   * Build the Core Check property list for {@code aMetadata} without any
   * other library names to offer as reference library.
   */
  public static List<Property> buildFor(@Nullable IMetadataLibrary aMetadata) {
    return buildFor(aMetadata, null);
  }

  /**
   * Build the Core Check property list, using the CDISC Library access when
   * one is configured.
   *
   * @param aMetadata library metadata used for the pre-filled defaults
   *     (nullable)
   * @param aOtherLibraryNames names offered as reference library (nullable)
   */
  public static List<Property> buildFor(
      @Nullable IMetadataLibrary aMetadata, @Nullable List<String> aOtherLibraryNames) {
    CoreLibraryAccess access =
        CoreLibraryAccess.openIfConfigured().orElse(null);
    return buildFor(new Context(access, aMetadata, aOtherLibraryNames));
  }

  /**
   * Property-building entry point keyed off a single per-dialog
   * {@link Context} (library access + metadata + other library names).
   * Choices come from the configured rules directory's manifest when one is
   * present, otherwise from the bundled defaults; defaults are pre-filled
   * from the metadata library.
   */
  public static List<Property> buildFor(@Nullable Context aCtx) {
    Context ctx = aCtx != null ? aCtx : new Context(null, null);
    String configuredRulesDir = CoreEngineRunner.resolveConfiguredRulesDir();
    RulePackageManifest manifest = loadManifest(configuredRulesDir);

    String detectedStandard = normalizeStandardRoot(readMeta(ctx.metadata(), "StandardName"));
    String detectedVersion = normalizeVersion(readMeta(ctx.metadata(), "StandardVersion"));
    String detectedDefineVersion =
        normalizeDefineVersion(readMeta(ctx.metadata(), "DefineVersion"));
    String detectedDefinePath = readMeta(ctx.metadata(), "SourceUri");
    String detectedCtPackages = readMeta(ctx.metadata(), "CtPackages");
    List<String> standardValues = manifestStandards(manifest);
    Map<String, List<String>> versionsByStandard = manifestVersions(manifest);
    List<String> allVersions = unionVersions(versionsByStandard);
    // Families come from the manifest when one is active; the default fallback
    // otherwise.
    Property familiesProp =
        FAMILIES.toBuilder().type(PropertyType.ANY_OF).allowedValues(manifestFamilies(manifest)).build();
    Property standardProp =
        STANDARD
            .toBuilder()
            .type(PropertyType.ONE_OF)
            .allowedValues(standardValues)
            .editable(true)
            .defaultValue(detectedStandard)
            .build();
    Property versionProp =
        VERSION
            .toBuilder()
            .type(PropertyType.ONE_OF)
            .allowedValues(allVersions)
            .editable(true)
            .dependsOn(STANDARD.name())
            .conditionalAllowedValues(versionsByStandard)
            .defaultValue(detectedVersion)
            .build();
    Property useCaseProp =
        USE_CASE.toBuilder().type(PropertyType.ANY_OF).allowedValues(USE_CASES).build();
    Property defineVersionProp =
        DEFINE_VERSION
            .toBuilder()
            .type(PropertyType.ONE_OF)
            .allowedValues(DEFINE_VERSIONS)
            .editable(true)
            .defaultValue(detectedDefineVersion)
            .build();
    Property defineXmlPathProp = DEFINE_XML_PATH.withDefaultValue(detectedDefinePath);
    List<String> ctPackageIds =
        ctx.access() != null ? ctx.access().listCtPackageIds() : List.of();
    Property ctPackagesProp;
    if (!ctPackageIds.isEmpty()) {
      // Prepend the <recent> sentinel — expanded at run-time to the most recent
      // CT package matching `standard`. Default to it unless the metadata names
      // packages already.
      List<String> withSentinel = new ArrayList<>(ctPackageIds.size() + 1);
      withSentinel.add(CT_PACKAGE_RECENT);
      withSentinel.addAll(ctPackageIds);
      String ctPackagesDefault =
          !CDT.isBlankOrNull(detectedCtPackages) ? detectedCtPackages : CT_PACKAGE_RECENT;
      ctPackagesProp =
          CT_PACKAGES
              .toBuilder()
              .type(PropertyType.ANY_OF)
              .allowedValues(withSentinel)
              .defaultValue(ctPackagesDefault)
              .build();
    } else {
      // No package list available: plain text field pre-filled from metadata.
      String ctPackagesDefault = detectedCtPackages != null ? detectedCtPackages : "";
      ctPackagesProp = CT_PACKAGES.withDefaultValue(ctPackagesDefault);
    }
    Property rulesDirProp =
        configuredRulesDir != null
            ? RULES_DIR.withDefaultValue(configuredRulesDir)
            : RULES_DIR;
    // The empty string leads the choice list so that "no reference library"
    // can be selected.
    LinkedHashSet<String> refAllowed = new LinkedHashSet<>();
    refAllowed.add("");
    List<String> libs = ctx.otherLibraryNames();
    if (libs != null) {
      refAllowed.addAll(libs);
    }
    Property referenceLibraryProp =
        REFERENCE_LIBRARY
            .toBuilder()
            .type(PropertyType.ONE_OF)
            .allowedValues(List.copyOf(refAllowed))
            .editable(false)
            .build();
    return List.of(
        standardProp,
        versionProp,
        familiesProp,
        useCaseProp,
        defineVersionProp,
        defineXmlPathProp,
        ctPackagesProp,
        referenceLibraryProp,
        USE_TABLES,
        USE_RULES,
        rulesDirProp,
        RULES_FILES,
        RULE_THREADS,
        MAX_ERRORS_PER_RULE);
  }

  /**
   * Parse {@code packages.json} from {@code aRulesDirValue} when present.
   * Returns {@code null} when no manifest is available — callers fall back
   * to the bundled defaults. Tolerant by design: a corrupt or stale manifest
   * never aborts dialog build.
   */
  static @Nullable RulePackageManifest loadManifest(@Nullable String aRulesDirValue) {
    if (CDT.isBlankOrNull(aRulesDirValue)) {
      return null;
    }
    try {
      Path dir = Path.of(aRulesDirValue);
      if (!Files.isDirectory(dir)) {
        return null;
      }
      RulePackageManifest manifest = RulePackageManifest.load(dir);
      return manifest.packages().isEmpty() ? null : manifest;
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "Could not load rules manifest from "
          + aRulesDirValue + ": " + ex.getMessage(), ex);
      return null;
    }
  }

  /**
   * Distinct family values present in {@code aManifest}, preserving first-seen
   * order. Falls back to {@link #FAMILY_FALLBACK} when no manifest is in
   * effect.
   */
  static List<String> manifestFamilies(@Nullable RulePackageManifest aManifest) {
    if (aManifest == null) {
      return FAMILY_FALLBACK;
    }
    LinkedHashSet<String> out = new LinkedHashSet<>();
    for (RulePackageManifest.Entry e : aManifest.packages()) {
      out.add(e.family());
    }
    return List.copyOf(out);
  }

  /**
   * Standards listed by {@code aManifest}, in encoded form, preserving
   * first-seen order. Falls back to the bundled {@link #STANDARD_ROOTS} when
   * no manifest is in effect.
   */
  static List<String> manifestStandards(@Nullable RulePackageManifest aManifest) {
    if (aManifest == null) {
      return STANDARD_ROOTS;
    }
    LinkedHashSet<String> out = new LinkedHashSet<>();
    for (RulePackageManifest.Entry e : aManifest.packages()) {
      out.add(RulePackageManifest.enc(e.standard()));
    }
    return List.copyOf(out);
  }

  /**
   * Map of normalized-standard → list of normalized-version values present
   * in {@code aManifest}, in first-seen order per standard. Falls back to
   * {@link #VERSIONS_PER_STANDARD} when no manifest is in effect.
   */
  static Map<String, List<String>> manifestVersions(@Nullable RulePackageManifest aManifest) {
    if (aManifest == null) {
      return VERSIONS_PER_STANDARD;
    }
    LinkedHashMap<String, LinkedHashSet<String>> collect = new LinkedHashMap<>();
    for (RulePackageManifest.Entry e : aManifest.packages()) {
      collect.computeIfAbsent(RulePackageManifest.enc(e.standard()), s -> new LinkedHashSet<>())
          .add(RulePackageManifest.enc(e.version()));
    }
    LinkedHashMap<String, List<String>> out = new LinkedHashMap<>();
    collect.forEach((k, v) -> out.put(k, List.copyOf(v)));
    return Collections.unmodifiableMap(out);
  }

  private static List<String> unionVersions(Map<String, List<String>> aVersionsByStandard) {
    LinkedHashSet<String> s = new LinkedHashSet<>();
    for (List<String> vs : aVersionsByStandard.values()) {
      s.addAll(vs);
    }
    return List.copyOf(s);
  }

  private static final String SENDIG_AR = "sendig-ar";
  private static final String SENDIG_DART = "sendig-dart";
  private static final String SENDIG_GENETOX = "sendig-genetox";
  private static final String TIG = "tig";

  /** Known standard roots, used when no manifest is in effect. */
  static final List<String> STANDARD_ROOTS =
      List.of(ADAMIG, SDTMIG, SENDIG, SENDIG_AR, SENDIG_DART, SENDIG_GENETOX, TIG);

  /** Map a normalized standard root to the matching RuleCore CT root. */
  private static final Map<String, String> CT_ROOT_PER_STANDARD =
      Map.of(
          SDTMIG, "sdtmct",
          ADAMIG, "adamct",
          SENDIG, "sendct",
          SENDIG_AR, "sendct",
          SENDIG_DART, "sendct",
          SENDIG_GENETOX, "sendct");

  private static final Map<String, String> STANDARD_ALIASES;

  static {
    LinkedHashMap<String, String> m = new LinkedHashMap<>();
    m.put("sendiggenetox", SENDIG_GENETOX);
    m.put("sendigdart", SENDIG_DART);
    m.put("sendigar", SENDIG_AR);
    m.put("sdtmig", SDTMIG);
    m.put("adamig", ADAMIG);
    m.put("sendig", SENDIG);
    m.put("sdtm", SDTMIG);
    m.put("adam", ADAMIG);
    m.put("send", SENDIG);
    m.put("tig", TIG);
    STANDARD_ALIASES = Collections.unmodifiableMap(m);
  }

  /**
   * Standard → version-token list, in display order. Used when no manifest is
   * in effect to filter the version combo to the options for the chosen
   * standard.
   */
  static final Map<String, List<String>> VERSIONS_PER_STANDARD;

  static {
    LinkedHashMap<String, List<String>> m = new LinkedHashMap<>();
    m.put(ADAMIG, List.of("1-0", "1-1", "1-2", "1-3"));
    m.put(SDTMIG, List.of("3-1-2", "3-1-3", "3-2", "3-3", "3-4"));
    m.put(SENDIG, List.of("3-0", "3-1", "3-1-1"));
    m.put(SENDIG_AR, List.of("1-0"));
    m.put(SENDIG_DART, List.of("1-1", "1-2"));
    m.put(SENDIG_GENETOX, List.of("1-0"));
    m.put(TIG, List.of("1-0"));
    VERSIONS_PER_STANDARD = Collections.unmodifiableMap(m);
  }

  /** Flat union of {@link #VERSIONS_PER_STANDARD} values, preserving order. */
  static final List<String> ALL_VERSIONS;

  static {
    LinkedHashSet<String> s = new LinkedHashSet<>();
    for (List<String> vs : VERSIONS_PER_STANDARD.values()) {
      s.addAll(vs);
    }
    ALL_VERSIONS = List.copyOf(s);
  }

  private static final List<String> DEFINE_VERSIONS = List.of("1.0", "2.0", "2.1", "2.2");
  static final List<String> USE_CASES = List.of("INDH", "NONCLIN", "PROD");

  private static String readMeta(@Nullable IMetadataLibrary aMetadata, @Nullable String aKey) {
    if (aMetadata == null || aKey == null) {
      return "";
    }
    return aMetadata.getMetaValue(aKey).map(Object::toString).map(String::trim).orElse("");
  }

  /**
   * Map a free-text standard hint from the metadata library to RuleCore's
   * lowercase encoded root ({@code sdtmig}, {@code adamig}, {@code sendig},
   * …). Non-alphanumerics are stripped and the known aliases are matched as
   * substrings, so {@code "SDTM_IG"}, {@code "SDTMIG"} and {@code "sdtm-3.4"}
   * all collapse to {@code "sdtmig"}. Returns empty when no alias matches.
   */
  static String normalizeStandardRoot(@Nullable String aRaw) {
    if (aRaw == null || aRaw.isBlank()) {
      return "";
    }
    String compact = aRaw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    // Iterate aliases longest-first so "sendiggenetox" matches before "sendig"
    // when both could plausibly hit the input.
    List<String> aliasesByLengthDesc =
        STANDARD_ALIASES.keySet().stream()
            .sorted((a, b) -> Integer.compare(b.length(), a.length()))
            .toList();
    for (String alias : aliasesByLengthDesc) {
      if (compact.contains(alias)) {
        return Objects.requireNonNull(STANDARD_ALIASES.get(alias));
      }
    }
    return "";
  }

  /**
   * Map a standard hint to the corresponding RuleCore CT root
   * (e.g. {@code "sdtmig"} → {@code "sdtmct"}). Returns {@code null} when
   * the standard is unknown or has no associated CT root (TIG).
   */
  public static @Nullable String ctRootFor(@Nullable String aStandard) {
    String normalized = normalizeStandardRoot(aStandard);
    if (normalized.isEmpty()) {
      return null;
    }
    return CT_ROOT_PER_STANDARD.get(normalized);
  }

  /**
   * Render a metadata-library version string in RuleCore's enc form ({@code
   * 3-4}, {@code 1-3}, …) by trimming it and replacing dots with hyphens.
   * Returns an empty string for a null or blank input.
   */
  static String normalizeVersion(@Nullable String aRaw) {
    if (aRaw == null || aRaw.isBlank()) {
      return "";
    }
    return aRaw.trim().replace('.', '-');
  }

  /**
   * Normalize a Define-XML version string to one of the dialog's known
   * tokens ({@code 1.0} / {@code 2.0} / {@code 2.1} / {@code 2.2}).
   * Accepts inputs like {@code "2.1"} or {@code "2.1.0"}; falls back to an
   * empty string when no token can be recognised.
   */
  static String normalizeDefineVersion(@Nullable String aRaw) {
    if (aRaw == null || aRaw.isBlank()) {
      return "";
    }
    String trimmed = aRaw.trim();
    for (String v : DEFINE_VERSIONS) {
      if (trimmed.equals(v) || trimmed.startsWith(v)) {
        return v;
      }
    }
    return "";
  }
}
