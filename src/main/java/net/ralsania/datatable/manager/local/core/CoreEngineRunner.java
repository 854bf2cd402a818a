package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.ralsania.cdisc.core.CoreLibraryAccess;
import net.ralsania.cdisc.core.RulePackageLoader;
import net.ralsania.cdisc.core.RulePackageManifest;
import net.ralsania.cdisc.core.exec.MetadataProvider;
import net.ralsania.cdisc.core.metadata.CdiscLibraryProviderBuilder;
import net.ralsania.cdisc.core.model.Rule;
import net.ralsania.cdisc.core.model.RuleCore;
import net.ralsania.cdisc.core.model.RuleFamily;
import net.ralsania.cdisc.core.model.RulePackage;
import net.ralsania.cdisc.core.report.LibraryValidator;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.metadata.DataTableLibraryMetadataAdapter;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * Runs CDISC CORE validation in-process over a data table library.
 *
 * <p><strong>Base rule source.</strong> When the {@link CoreCheckProperties#RULES_DIR} property names an
 * offline rules directory, the base rule set is loaded from that directory: {@code rules-templates.json}
 * plus, for each selected rule family, the package found via the directory's rule package manifest. The
 * directory is only read, never written.
 *
 * <p>Without a rules directory, the base rule set comes from the CDISC Library when access is
 * configured. Explicitly listed extra rule files ({@link CoreCheckProperties#RULES_FILES}) are added in
 * either case.
 *
 * <p>Every library table becomes a target dataset, supplied lazily as an {@link IDataTable}.
 */
public final class CoreEngineRunner {

    private static final System.Logger LOGGER = System.getLogger(CoreEngineRunner.class.getName());

    /** Environment variable pointing at an offline CDISC CORE rules directory. */
    public static final String ENV_CDISC_CORE_RULES_DIR = "CDISC_CORE_RULES_DIR";

    /** System property pointing at an offline CDISC CORE rules directory. */
    public static final String SP_CDISC_CORE_RULES_DIR = "cdisc.core.rules.dir";

    /** Environment variable pointing at an offline rules directory (read in place, never written). */
    public static final String ENV_COREJ_RULES_DIR = "COREJ_RULES_DIR";

    /** System property pointing at an offline rules directory. */
    public static final String SP_COREJ_RULES_DIR = "corej.rules.dir";

    private final IDataTableManager manager;

    /**
     * Returns the configured offline CDISC CORE rules directory, or {@code null} when none is configured.
     * Resolution order: {@code CDISC_CORE_RULES_DIR} env var, then the {@code cdisc.core.rules.dir} system
     * property, then the aliases {@code COREJ_RULES_DIR} / {@code corej.rules.dir}.
     */
    public static @Nullable String resolveConfiguredRulesDir() {
        // Order sets precedence. A blank value counts as unset, so it does not hide a later
        // candidate.
        String[] candidates = {
                System.getenv(ENV_CDISC_CORE_RULES_DIR),
                System.getProperty(SP_CDISC_CORE_RULES_DIR),
                System.getenv(ENV_COREJ_RULES_DIR),
                System.getProperty(SP_COREJ_RULES_DIR)};
        for (String value : candidates) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Creates a runner bound to the given manager (used to load library members and metadata).
     *
     * @param aManager the owning manager — must not be {@code null}
     */
    public CoreEngineRunner(IDataTableManager aManager) {
        manager = aManager;
    }

    /**
     * Runs CDISC CORE over a library with no separate reference library.
     *
     * @param aLibrary the target library — must not be {@code null}
     * @param aProperties resolved "Check Table Design" property values
     * @return the validation report
     * @throws IOException if the library or metadata cannot be resolved, or engine resources are missing
     */
    public ValidationReport run(IDataTableLibraryRef aLibrary, Map<Property, String> aProperties) throws IOException {
        return run(aLibrary, null, aProperties);
    }

    /**
     * Runs CDISC CORE over a library with an optional reference library.
     *
     * @param aLibrary the target library — must not be {@code null}
     * @param aReferenceLibrary optional reference library whose datasets are passed as reference datasets
     * @param aProperties resolved "Check Table Design" property values
     * @return the validation report
     * @throws IOException if the library or metadata cannot be resolved, or engine resources are missing
     */
    public ValidationReport run(
            IDataTableLibraryRef aLibrary,
            @Nullable IDataTableLibraryRef aReferenceLibrary,
            Map<Property, String> aProperties) throws IOException {
        return run(aLibrary, aReferenceLibrary, aProperties, null);
    }

    /**
     * Runs CDISC CORE over a library with an optional reference library and a progress listener.
     *
     * @param aLibrary the target library — must not be {@code null}
     * @param aReferenceLibrary optional reference library whose datasets are passed as reference datasets
     * @param aProperties resolved "Check Table Design" property values
     * @param aProgressListener optional listener that receives {@code ROW_LOADED} progress events
     *        during execution, or {@code null}
     * @return the validation report
     * @throws IOException if the library or metadata cannot be resolved, or engine resources are missing
     */
    public ValidationReport run(
            IDataTableLibraryRef aLibrary,
            @Nullable IDataTableLibraryRef aReferenceLibrary,
            Map<Property, String> aProperties,
            @Nullable ILoadingProgressListener aProgressListener) throws IOException {
        // A null library is reported as IOException, the failure type callers already handle.
        if (aLibrary == null) {
            throw new IOException("No library provided.");
        }
        String standard = CoreCheckProperties.get(aProperties, CoreCheckProperties.STANDARD);
        String version = CoreCheckProperties.get(aProperties, CoreCheckProperties.VERSION);
        // Blank values are rejected the same way as missing ones.
        if (standard == null || standard.isBlank() || version == null || version.isBlank()) {
            throw new IOException("CDISC CORE check requires both a standard and a version to be set.");
        }
        List<String> ctPackages = CoreCheckProperties.parseList(
                CoreCheckProperties.get(aProperties, CoreCheckProperties.CT_PACKAGES));

        CoreLibraryAccess access = CoreLibraryAccess.openIfConfigured().orElse(null);
        // The sentinel must be expanded before buildProvider, which receives the final CT package
        // list. An unresolvable sentinel is dropped here rather than reaching the provider.
        ctPackages = expandRecentSentinel(ctPackages, standard, access);

        // Two separate checks give two messages: one for a library with no members, one for a
        // selection that matched none of them.
        List<DatasetEntry> datasets = loadDatasets(aLibrary);
        if (datasets.isEmpty()) {
            throw new IOException("Library contains no datasets to validate.");
        }
        datasets = filterDatasets(datasets, aProperties);
        if (datasets.isEmpty()) {
            throw new IOException("No data sets selected for validation.");
        }

        // Reference datasets are not narrowed by the table selection, so every member of the
        // reference library is passed on.
        List<DatasetEntry> referenceDatasets =
                (aReferenceLibrary != null) ? loadDatasets(aReferenceLibrary) : List.of();

        MetadataProvider provider = buildProvider(aLibrary, access, standard, version, ctPackages, aProperties);

        List<String> families = CoreCheckProperties.families(aProperties);
        List<String> skippedPackages = new ArrayList<>();
        // The skipped list is filled only on the rules-directory path and is read only when the
        // filtered rule set turns out empty.
        List<Rule> rules = resolveRules(aProperties, standard, version, families, access, skippedPackages);
        // Rule selection is applied after the full set is resolved, so a selected id missing from
        // every source simply matches nothing.
        rules = filterRules(rules, aProperties);
        if (rules.isEmpty()) {
            throw new IOException("No rules selected for validation."
                    + (skippedPackages.isEmpty()
                            ? ""
                            : " No rule package found for: " + String.join("; ", skippedPackages) + "."));
        }

        // Rule parallelism, resolved once per run and clamped to the available processor count.
        int ruleThreads = resolveRuleThreads(aProperties);
        Integer maxErrors = resolveMaxErrorsPerRule(aProperties);
        LibraryValidator.Builder vb = LibraryValidator.builder()
                .provider(provider)
                .rules(rules)
                .sequential(true)
                .ruleThreads(ruleThreads)
                .maxErrorsPerRule(maxErrors);
        if (aProgressListener != null) {
            vb.datasetListener(toDatasetListener(aProgressListener));
        }
        // The library URI is optional for the engine and is set only when known.
        String libUri = aLibrary.getUri();
        if (libUri != null) {
            vb.libraryUri(libUri);
        }
        for (DatasetEntry d : datasets) {
            // The method reference defers opening each table until the engine asks for it.
            vb.targetDataset(d.domain(), d.fileName(), d::table);
        }
        for (DatasetEntry d : referenceDatasets) {
            // Reference datasets are registered by domain only; the engine is not given a file
            // name for them.
            vb.referenceDataset(d.domain(), d::table);
        }
        return vb.validate();
    }

    /**
     * Resolves the rule parallelism ({@link CoreCheckProperties#RULE_THREADS}). Missing or
     * unparseable values fall back to 1 (single-threaded); values below 1 clamp to 1; values above
     * the available processor count clamp to that count.
     */
    private static int resolveRuleThreads(Map<Property, String> aProperties) {
        String raw = CoreCheckProperties.get(aProperties, CoreCheckProperties.RULE_THREADS);
        if (raw == null || raw.isBlank()) {
            return 1;
        }
        int n;
        try {
            n = Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
        if (n < 1) {
            return 1;
        }
        // For example, "16" on 8 processors gives 8, while "0", "-3" and "abc" all give 1.
        int max = Runtime.getRuntime().availableProcessors();
        return Math.min(n, max);
    }

    /**
     * Resolves the unfiltered rule set for the conventional inputs as a picklist of labeled options —
     * {@code value} is the CORE rule id, the display label carries the family and description. Returns
     * an empty list when the standard or version is not set.
     *
     * @param aCurrentValues the current property values
     * @return labeled rule options (possibly empty)
     * @throws IOException if rule loading fails
     */
    public static List<LabeledOption> resolveRuleOptionsForPicker(Map<Property, String> aCurrentValues)
            throws IOException {
        String standard = CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.STANDARD);
        String version = CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.VERSION);
        if (standard == null || standard.isBlank() || version == null || version.isBlank()) {
            // Missing inputs give an empty picker rather than an exception, unlike run.
            return List.of();
        }
        CoreLibraryAccess access = CoreLibraryAccess.openIfConfigured().orElse(null);
        List<String> families = CoreCheckProperties.families(aCurrentValues);
        // The skipped-package list is discarded here, because the picker reports no errors for
        // families without a package.
        List<Rule> rules = resolveRules(aCurrentValues, standard, version, families, access, new ArrayList<>());
        TreeMap<String, LabeledOption> byFamilyAndId = new TreeMap<>();
        Set<String> seenIds = new LinkedHashSet<>();
        for (Rule r : rules) {
            String id = coreIdOf(r);
            // Ids are de-duplicated so that the first rule carrying an id supplies its label.
            // Rules whose id is null or blank are left out of the picker.
            if (id != null && !id.isBlank() && seenIds.add(id)) {
                String family = RuleFamily.of(id);
                String desc = r.getDescription();
                String label = "[" + family + "] " + id
                        + (desc != null && !desc.isBlank() ? " - " + desc : "");
                // The key "family id" sorts the options by family first, then by id within each
                // family.
                byFamilyAndId.put(family + " " + id, new LabeledOption(id, label));
            }
        }
        return List.copyOf(byFamilyAndId.values());
    }

    // ---------------------------------------------------------------------------------------------
    // Data loading
    // ---------------------------------------------------------------------------------------------

    private List<DatasetEntry> loadDatasets(IDataTableLibraryRef aLibrary) throws IOException {
        List<DatasetEntry> result = new ArrayList<>();
        // Members are collected into a list first, so every entry is built before any table is
        // opened.
        List<? extends ILibraryMemberRef> members = manager.getLibraryMembers(aLibrary).toList();
        for (ILibraryMemberRef member : members) {
            String fileName = fileNameOf(member.getUri());
            // The member name serves as the domain, which the dataset filter matches against and
            // the engine registers the table under.
            result.add(new DatasetEntry(manager, member, member.getName(), fileName));
        }
        return result;
    }

    private static @Nullable String fileNameOf(@Nullable String aUri) {
        if (aUri == null) {
            return null;
        }
        try {
            URI uri = new URI(aUri);
            String path = uri.getPath();
            // Opaque URIs such as "mailto:x" have no path and yield null. A malformed URI also
            // yields null instead of failing the load.
            if (path == null || path.isEmpty()) {
                return null;
            }
            int slash = path.lastIndexOf('/');
            // For example, "file:/data/lib/ae.xpt" gives "ae.xpt". A path ending in "/" is
            // returned whole, because nothing follows the last slash.
            return (slash >= 0 && slash < path.length() - 1) ? path.substring(slash + 1) : path;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Provider + rules
    // ---------------------------------------------------------------------------------------------

    private MetadataProvider buildProvider(
            IDataTableLibraryRef aLibrary,
            @Nullable CoreLibraryAccess aAccess,
            String aStandard,
            String aVersion,
            List<String> aCtPackages,
            Map<Property, String> aProperties) throws IOException {
        IMetadataLibrary study = studyMetadata(aLibrary, aProperties);
        return CdiscLibraryProviderBuilder.from(aAccess)
                .study(study)
                .standard(aStandard)
                .version(aVersion)
                .ctPackageIds(aCtPackages)
                .buildOrDegraded();
    }

    /**
     * Resolves the study-metadata source for the provider: the external Define-XML override when the
     * "Source Define-XML Path" property is set and yields metadata, otherwise the target library's
     * metadata (or an empty metadata library). The override path goes through
     * {@link IDataTableManager#getLibraryRef} and {@link IDataTableManager#getMetadataLibrary}.
     */
    private IMetadataLibrary studyMetadata(IDataTableLibraryRef aLibrary, Map<Property, String> aProperties)
            throws IOException {
        String overridePath = CoreCheckProperties.get(aProperties, CoreCheckProperties.DEFINE_XML_PATH);
        if (overridePath != null && !overridePath.isBlank()) {
            URI overrideUri = toUri(overridePath);
            // A path with no reader is an error. A reader that yields no metadata falls back
            // silently to the target library's metadata.
            IDataTableLibraryRef overlay = manager.getLibraryRef(overrideUri, null, null);
            if (overlay == null) {
                throw new IOException("No library reader available for Define-XML override: " + overrideUri);
            }
            IMetadataLibrary overlayMd = manager.getMetadataLibrary(overlay);
            if (overlayMd != null) {
                return overlayMd;
            }
        }
        IMetadataLibrary md = manager.getMetadataLibrary(aLibrary);
        // The empty adapter ensures the provider always receives a non-null study source.
        return md != null
                ? md
                : DataTableLibraryMetadataAdapter.empty();
    }

    private static URI toUri(String aValue) throws IOException {
        if (aValue == null || aValue.isBlank()) {
            throw new IOException("Empty Define-XML path.");
        }
        try {
            // Only values containing "://" are parsed as a URI, and their existence is not
            // checked. Everything else is treated as a local path and must exist.
            if (aValue.contains("://")) {
                return new URI(aValue);
            }
            Path p = Path.of(aValue);
            if (!Files.exists(p)) {
                throw new IOException("Define-XML file not found: " + p);
            }
            return p.toUri();
        } catch (URISyntaxException e) {
            throw new IOException("Invalid Define-XML path: " + aValue, e);
        }
    }

    /**
     * Resolves the rules from a configured offline rules directory when present (read in place) plus
     * any explicitly listed extra rule files; without a rules directory the base set comes from the
     * Library API when access is available, otherwise only the listed files (if any) apply.
     *
     * <p>When resolving from a rules directory, a {@code "family standard version"} entry is appended
     * to {@code aSkippedPackages} for each family lacking a matching rule package, so the caller can
     * word an empty-selection error that names them; the list is left untouched on the other paths.
     *
     * @param aProperties the property values (supplies the rules directory and extra rule-file list)
     * @param aStandard the study standard
     * @param aVersion the study version
     * @param aFamilies the resolved rule families
     * @param aAccess access for the Library API path, or {@code null}
     * @param aSkippedPackages receives the skipped packages (rules-dir path only)
     * @return the resolved rules (never {@code null}, possibly empty)
     * @throws IOException if rule loading fails, or the rules directory is not a directory
     */
    static List<Rule> resolveRules(
            Map<Property, String> aProperties,
            String aStandard,
            String aVersion,
            List<String> aFamilies,
            @Nullable CoreLibraryAccess aAccess,
            List<String> aSkippedPackages) throws IOException {
        String rulesDirValue = CoreCheckProperties.get(aProperties, CoreCheckProperties.RULES_DIR);
        List<String> rulesFiles = CoreCheckProperties.parseList(
                CoreCheckProperties.get(aProperties, CoreCheckProperties.RULES_FILES));
        boolean dirGiven = rulesDirValue != null && !rulesDirValue.isBlank();
        // A configured rules directory takes precedence, and the Library API is then not used for
        // the base set even when access is open. requireNonNull only restates what dirGiven
        // already guarantees.
        List<Rule> base = dirGiven
                ? loadBaseFromDir(Objects.requireNonNull(rulesDirValue), aStandard, aVersion, aFamilies,
                        aSkippedPackages)
                : (aAccess != null ? aAccess.loadRules(aStandard, aVersion) : List.of());
        List<Rule> extras = loadExtraFiles(rulesFiles);
        // Both empty yields an immutable empty list; otherwise the result is a new mutable list
        // with the base rules before the extras.
        if (base.isEmpty() && extras.isEmpty()) {
            return List.of();
        }
        List<Rule> all = new ArrayList<>(base.size() + extras.size());
        all.addAll(base);
        all.addAll(extras);
        return all;
    }

    /**
     * Loads the base rule set from a configured offline rules directory: {@code rules-templates.json}
     * (when present) plus the package for each selected family ({@code aStandard}/{@code aVersion} given).
     * Families without a matching package are skipped and recorded into {@code aSkippedPackages}.
     */
    private static List<Rule> loadBaseFromDir(String aRulesDirValue, String aStandard, String aVersion,
            List<String> aFamilies, List<String> aSkippedPackages) throws IOException {
        // The caller already checks for blank values, so this guard only matters for other
        // callers.
        if (aRulesDirValue == null || aRulesDirValue.isBlank()) {
            return List.of();
        }
        List<Rule> all = new ArrayList<>();
        Path rulesDir = toPath(aRulesDirValue);
        // A configured path that is not a directory fails the run instead of falling back to the
        // Library API.
        if (!Files.isDirectory(rulesDir)) {
            throw new IOException("Configured CDISC CORE rules directory does not exist or is not a directory: "
                    + aRulesDirValue);
        }
        // The templates file is optional. When present, its rules come before those of any family
        // package.
        Path templates = rulesDir.resolve("rules-templates.json");
        if (Files.exists(templates)) {
            RulePackage pkg = RulePackageLoader.load(templates);
            if (pkg.getRules() != null) {
                all.addAll(pkg.getRules().values());
            }
        }
        for (Path conventional : pickConventionalRulesFiles(rulesDir, aFamilies, aStandard, aVersion,
                aSkippedPackages)) {
            RulePackage pkg = RulePackageLoader.load(conventional);
            if (pkg.getRules() != null) {
                all.addAll(pkg.getRules().values());
            }
        }
        return all;
    }

    /**
     * Loads extra rule JSON files. May be empty when nothing is configured. Each entry may be a
     * filesystem path or a {@code file:} URI; entries pointing at missing files are skipped.
     */
    private static List<Rule> loadExtraFiles(List<String> aRulesFileValues) throws IOException {
        if (aRulesFileValues == null || aRulesFileValues.isEmpty()) {
            return List.of();
        }
        List<Rule> all = new ArrayList<>();
        for (String fileValue : aRulesFileValues) {
            // Blank entries and non-file URIs fail the whole load through toPath. Only entries
            // that parse but point at a missing file are skipped.
            Path p = toPath(fileValue);
            if (!Files.exists(p)) {
                continue;
            }
            RulePackage pkg = RulePackageLoader.load(p);
            if (pkg.getRules() != null) {
                all.addAll(pkg.getRules().values());
            }
        }
        return all;
    }

    private static Path toPath(String aValue) throws IOException {
        if (aValue == null || aValue.isBlank()) {
            throw new IOException("Empty rules path.");
        }
        try {
            if (aValue.contains("://")) {
                URI uri = new URI(aValue);
                // A URI without a scheme is accepted and passed to Path.of. Any scheme other than
                // "file" is rejected.
                if (uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme())) {
                    throw new IOException("Unsupported rules URI scheme: " + uri.getScheme());
                }
                return Path.of(uri);
            }
            return Path.of(aValue);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid rules path: " + aValue, e);
        }
    }

    /**
     * Picks the rule package for each selected family via the rules directory's manifest. The package
     * file must exist; a family with no matching package is skipped (not fatal), logged, and recorded
     * in {@code aSkippedPackages} so the caller can name it.
     */
    private static List<Path> pickConventionalRulesFiles(Path aRulesDir, List<String> aFamilies, String aStandard,
            String aVersion, List<String> aSkippedPackages) throws IOException {
        RulePackageManifest manifest = RulePackageManifest.load(aRulesDir);
        List<Path> out = new ArrayList<>();
        for (String family : aFamilies) {
            // A manifest entry whose file is missing from the directory is treated the same as
            // having no entry, so the family is recorded as skipped.
            Optional<Path> pack = manifest.find(family, aStandard, aVersion)
                    .map(e -> aRulesDir.resolve(e.file()))
                    .filter(Files::exists);
            if (pack.isPresent()) {
                out.add(pack.get());
            } else {
                // Entries take the form "family standard version" and are joined with "; " into
                // the empty-selection error in run.
                aSkippedPackages.add(family + " " + aStandard + " " + aVersion);
                LOGGER.log(System.Logger.Level.WARNING,
                        "No rule package for family {0} / {1} {2} in {3}.",
                        family, aStandard, aVersion, aRulesDir);
            }
        }
        return out;
    }

    /**
     * Resolves the optional engine-level per-rule cap ({@link CoreCheckProperties#MAX_ERRORS_PER_RULE}).
     * Returns the parsed cap, or {@code null} when the property is unset/blank (cap disabled) or holds
     * an unparseable value (ignored with a warning).
     *
     * @param aProperties the property values
     * @return the per-rule cap, or {@code null} when no cap applies
     */
    static @Nullable Integer resolveMaxErrorsPerRule(Map<Property, String> aProperties) {
        String raw = CoreCheckProperties.get(aProperties, CoreCheckProperties.MAX_ERRORS_PER_RULE);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Zero and negative values are passed to the engine as given. Unlike the thread count,
            // the cap is not clamped.
            return Integer.valueOf(raw.trim());
        } catch (NumberFormatException e) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Ignoring unparseable Max Findings per Rule value: \"{0}\".", raw);
            return null;
        }
    }

    private static List<Rule> filterRules(Collection<Rule> aRules, Map<Property, String> aProperties) {
        Set<String> use = new LinkedHashSet<>(
                CoreCheckProperties.parseList(CoreCheckProperties.get(aProperties, CoreCheckProperties.USE_RULES)));
        if (use.isEmpty()) {
            // An empty selection keeps every rule. A new mutable list is always returned, never
            // the input collection.
            return new ArrayList<>(aRules);
        }
        List<Rule> out = new ArrayList<>(aRules.size());
        for (Rule r : aRules) {
            // Matching is exact and case-sensitive, unlike the dataset filter. Rules whose id
            // resolves to null never match a non-empty selection.
            if (use.contains(coreIdOf(r))) {
                out.add(r);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Selection
    // ---------------------------------------------------------------------------------------------

    /** Filters data sets by domain (Domains to Use), case-insensitively. Empty selection = all. */
    static List<DatasetEntry> filterDatasets(List<DatasetEntry> aEntries, Map<Property, String> aProperties) {
        Set<String> use = new LinkedHashSet<>(
                CoreCheckProperties.parseList(CoreCheckProperties.get(aProperties, CoreCheckProperties.USE_TABLES)));
        if (use.isEmpty()) {
            // An empty selection returns the input list itself, not a copy.
            return aEntries;
        }
        Set<String> upper = new LinkedHashSet<>();
        for (String s : use) {
            upper.add(s.toUpperCase(Locale.ROOT));
        }
        List<DatasetEntry> out = new ArrayList<>(aEntries.size());
        for (DatasetEntry e : aEntries) {
            // Both sides are upper-cased in Locale.ROOT, so "ae" selects "AE" regardless of the
            // default locale.
            if (upper.contains(e.domain().toUpperCase(Locale.ROOT))) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Bridges a {@link ILoadingProgressListener} to the CORE {@link LibraryValidator.DatasetListener}:
     * each dataset callback's {@code (processed, total)} counts are fired as a
     * {@link LoadingProgressEvent.EventType#ROW_LOADED} event.
     */
    static LibraryValidator.DatasetListener toDatasetListener(ILoadingProgressListener aProgressListener) {
        // Only the processed and total counts are forwarded; the domain and row count from the
        // engine are not passed on.
        return (processed, total, domain, rowsProcessed) -> aProgressListener.progressUpdate(
                new LoadingProgressEvent(
                        LoadingProgressEvent.EventType.ROW_LOADED,
                        processed, total, 0, -1));
    }

    /** Derives the primary CORE rule id: {@code core.id} when present, else the rule id. */
    static @Nullable String coreIdOf(Rule aRule) {
        RuleCore core = aRule.getCore();
        // Falls back to the rule's own id when the core block or its id is absent.
        return (core != null && core.getId() != null) ? core.getId() : aRule.getId();
    }

    /**
     * Replaces the {@code <recent>} sentinel with the most recent CT package id for the given standard.
     * The list is returned unchanged when it is empty or holds no sentinel. When the sentinel cannot be
     * resolved (no known CT root for the standard, a null access, or no package matching the prefix) a
     * {@code WARNING} is logged and the sentinel is dropped. Duplicates are removed, order is kept.
     */
    private static List<String> expandRecentSentinel(List<String> aCtPackages, String aStandard,
            @Nullable CoreLibraryAccess aAccess) {
        if (aCtPackages.isEmpty() || !aCtPackages.contains(CoreCheckProperties.CT_PACKAGE_RECENT)) {
            return aCtPackages;
        }
        String resolved = resolveRecentCtPackage(aStandard, aAccess);
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String tok : aCtPackages) {
            if (CoreCheckProperties.CT_PACKAGE_RECENT.equals(tok)) {
                if (resolved != null) {
                    out.add(resolved);
                }
            } else {
                out.add(tok);
            }
        }
        // For ["<recent>", "A", "A"] resolving to "B", the result is ["B", "A"]. If it does not
        // resolve, the result is ["A"]. The early return above leaves duplicates in lists without
        // a sentinel.
        return List.copyOf(out);
    }

    /**
     * The most recent available {@code <root>-…} CT package id (the lexicographic maximum of the ids
     * with that prefix), or {@code null} when none resolves.
     */
    private static @Nullable String resolveRecentCtPackage(String aStandard, @Nullable CoreLibraryAccess aAccess) {
        String root = CoreCheckProperties.ctRootFor(aStandard);
        if (root == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "<recent> CT package sentinel cannot be resolved: standard ''{0}'' has no known CT root.",
                    aStandard);
            return null;
        }
        if (aAccess == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "<recent> CT package sentinel cannot be resolved: no CDISC Library API client "
                            + "(missing or empty API key).");
            return null;
        }
        String prefix = root + "-";
        String best = null;
        for (String id : aAccess.listCtPackageIds()) {
            // Ids are compared character by character, not by date or number. With prefix "r-",
            // "r-2024-03-29" beats "r-2023-12-15", but "r-9" also beats "r-10". Null ids and ids
            // without the prefix are ignored.
            if (id != null && id.startsWith(prefix) && (best == null || id.compareTo(best) > 0)) {
                best = id;
            }
        }
        if (best == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "<recent> CT package sentinel cannot be resolved: no CT package matches prefix ''{0}''.",
                    prefix);
        }
        return best;
    }
}
