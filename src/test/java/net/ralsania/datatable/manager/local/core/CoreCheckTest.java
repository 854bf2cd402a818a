/*
 * Exercises the CDISC CORE check features of CoreLocalDataTableManager against a temporary study
 * folder and a hand-written rules directory. setUp builds the study with a define.xml, opens it as
 * lib, and writes three rules files: a packages.json manifest, a rules-templates.json with one
 * CORE rule, and an sdtmig-3-4.json package with four CDISC rules. Each test passes property maps
 * from values() to the manager's property, option and run methods. It then checks the returned
 * properties, options, report members, findings, skipped rules, progress events, member flags or
 * exception messages. System properties that some tests set are cleared after every test, so they
 * cannot leak into the next one.
 */
package net.ralsania.datatable.manager.local.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.TestData;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalLibraryMemberRef;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;

class CoreCheckTest {

    /**
     * JUnit supplies a new empty directory for each test, so the study, the rules and any extra
     * libraries never carry over between tests.
     */
    @TempDir
    Path dir;
    Path study;
    Path rules;
    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so each test
     * starts with a manager that has no libraries open.
     */
    CoreLocalDataTableManager manager = new CoreLocalDataTableManager();
    IDataTableLibraryRef lib;

    @BeforeEach
    void setUp() throws IOException {
        // The study is filled with TestData's datasets, which the tests below see as AE and DM.
        // Then define.xml is written into the same folder, and the Define-XML File default later
        // points to it.
        study = TestData.studyFolder(Files.createDirectories(dir.resolve("study")));
        TestData.define(study);
        lib = manager.getLibraryRef(study.toUri(), null, null);
        rules = Files.createDirectories(dir.resolve("rules"));
        // The entry names "SDTMIG" and "3.4", while values() passes "sdtmig" and "3-4". Under
        // RulePackageManifest.enc, which lower-cases and turns '.' into '-', both sides become
        // "sdtmig" and "3-4".
        Files.writeString(rules.resolve("packages.json"), """
                {"packages": [{"family": "CDISC", "standard": "SDTMIG", "version": "3.4", "file": "sdtmig-3-4.json"}]}""");
        // This is the only rule whose option carries the [CORE] family label in
        // offersRulesAndTables.
        Files.writeString(rules.resolve("rules-templates.json"), """
                {"rules": {"CORE-000100": {"Core": {"Id": "CORE-000100"}, "Description": "Term given",
                 "Scope": {"Domains": {"Include": ["AE"]}}, "Check": {"all": [{"name": "AETERM", "operator": "empty"}]},
                 "Outcome": {"Message": "AETERM is empty"}}}}""");
        // CG0002 is listed first, yet the options come back as CG0001 to CG0004 in order. CG0003
        // has no Scope and is skipped for both AE and DM. CG0004 compares against a list and is
        // skipped as an unsupported check. CG0002 and CG0001 produce the AE and DM findings.
        Files.writeString(rules.resolve("sdtmig-3-4.json"), """
                {"rules": {
                 "CG0002": {"Core": {"Id": "CG0002"}, "Description": "Serious events", "Scope": {"Domains": {"Include": ["AE"]}},
                  "Check": {"all": [{"name": "AESER", "operator": "equal_to", "value": "1"}]}, "Outcome": {"Message": "AE is serious"}},
                 "CG0001": {"Core": {"Id": "CG0001"}, "Description": "Sex given", "Scope": {"Domains": {"Include": ["DM"]}},
                  "Check": {"any": [{"name": "SEX", "operator": "empty"}]}, "Outcome": {"Message": "SEX is missing"}},
                 "CG0003": {"Core": {"Id": "CG0003"}, "Description": "Domain given",
                  "Check": {"all": [{"name": "DOMAIN", "operator": "empty"}]}, "Outcome": {"Message": "DOMAIN is missing"}},
                 "CG0004": {"Core": {"Id": "CG0004"}, "Description": "Term known", "Scope": {"Domains": {"Include": ["AE"]}},
                  "Check": {"all": [{"name": "AETERM", "operator": "is_not_contained_by", "value": ["RASH", "NAUSEA"]}]}}}}""");
    }

    /**
     * The rules-directory and CT-library settings must not reach later tests, which expect them
     * unset.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("cdisc.core.rules.dir");
        System.clearProperty("cdisc.library.dir");
    }

    /**
     * Starts from standard "sdtmig", version "3-4" and this test's rules folder, then applies
     * aPairs as alternating Property and String, so a pair can replace a default. For example,
     * values(VERSION, "") yields version "". An odd count reads past the end and throws, and a
     * pair given in the wrong order fails the cast.
     */
    Map<Property, String> values(Object... aPairs) {
        final Map<Property, String> values = new HashMap<>();
        values.put(CoreCheckProperties.STANDARD, "sdtmig");
        values.put(CoreCheckProperties.VERSION, "3-4");
        values.put(CoreCheckProperties.RULES_DIR, rules.toString());
        for (int i = 0; i < aPairs.length; i += 2) {
            values.put((Property) aPairs[i], (String) aPairs[i + 1]);
        }
        return values;
    }

    @Test
    void offersPropertiesPrefilledFromDefine() throws IOException {
        // No rules directory is passed here, so the Rules Directory default must come from this
        // property.
        System.setProperty("cdisc.core.rules.dir", rules.toString());
        // Opening a second library gives the Reference Library property something to offer: a
        // blank entry plus "OTHER".
        manager.getLibraryRef(TestData.studyFolder(Files.createDirectories(dir.resolve("other"))).toUri(), null, null);
        // toMap keys by property name, so two properties sharing a name would throw
        // IllegalStateException rather than be counted twice.
        final Map<String, Property> props = manager.getCoreCheckProperties(lib).stream()
                .collect(Collectors.toMap(Property::name, Function.identity()));
        assertEquals(14, props.size());
        assertEquals("sdtmig", props.get("CDISC Standard").defaultValue());
        assertEquals("3-4", props.get("Standard Version").defaultValue());
        assertEquals(List.of("", "OTHER"), props.get("Reference Library").allowedValues());
        assertEquals(List.of("CDISC"), props.get("Rule Families").allowedValues());
        assertEquals(rules.toString(), props.get("Rules Directory").defaultValue());
        assertEquals(study.resolve("define.xml").toUri().toString(), props.get("Define-XML File").defaultValue());
    }

    @Test
    void offersRulesAndTables() throws IOException {
        assertEquals(List.of("[CDISC] CG0001 - Sex given", "[CDISC] CG0002 - Serious events",
                "[CDISC] CG0003 - Domain given", "[CDISC] CG0004 - Term known", "[CORE] CORE-000100 - Term given"),
                manager.getCoreCheckRuleOptions(lib, values()).stream().map(LabeledOption::label).toList());
        // A blank version yields no rule options rather than an exception.
        assertEquals(List.of(), manager.getCoreCheckRuleOptions(lib, values(CoreCheckProperties.VERSION, "")));
        // Table options carry the study's datasets as values, with AE before DM.
        assertEquals(List.of("AE", "DM"),
                manager.getCoreCheckTableOptions(lib, values()).stream().map(LabeledOption::value).toList());
    }

    @Test
    void runsCheckAndFlagsMembers() throws IOException {
        // Progress events are collected here; later runs pass null, which shows the listener is
        // optional.
        final List<LoadingProgressEvent> events = new ArrayList<>();
        final ValidationReport report = manager.runCoreCheck(lib, values(), events::add);
        assertEquals(List.of("AE", "DM"), report.getMembers().stream().map(m -> m.getDomain()).toList());
        final List<ValidationFinding> ae = report.getMembers().get(0).getFindings();
        assertEquals(2, ae.size());
        assertEquals("CG0002", ae.get(0).getRuleId());
        assertEquals("AE is serious", ae.get(0).getMessage());
        assertEquals(List.of("AESER"), ae.get(0).getVariableNames());
        // DM's member keeps the file name of its dataset file.
        assertEquals("dm.json", report.getMembers().get(1).getFileName());
        assertEquals(List.of("SEX is missing"),
                report.getMembers().get(1).getFindings().stream().map(ValidationFinding::getMessage).toList());
        // A rule whose condition has a list value loads, and is skipped.
        assertEquals(List.of("CG0003 AE", "CG0004 AE", "CG0003 DM"), report.getSkippedRules().stream()
                .map(s -> s.getCoreId() + " " + s.getDataset()).toList());
        assertEquals("unsupported check", report.getSkippedRules().get(1).getReason());
        // Two events arrive in all. The second is ROW_LOADED with its counter at 2, the same as
        // the number of report members.
        assertEquals(2, events.size());
        assertEquals(LoadingProgressEvent.EventType.ROW_LOADED, events.get(1).getType());
        assertEquals(2, events.get(1).getCurrent());
        // After the full run, every library member is flagged as holding findings.
        assertTrue(manager.getLibraryMembers(lib).allMatch(LocalLibraryMemberRef::containsFindings));

        // The lower-case "ae" still selects AE, and a MAX_ERRORS_PER_RULE of 1 caps CG0002 at a
        // single finding.
        final ValidationReport some = manager.runCoreCheck(lib, values(CoreCheckProperties.USE_TABLES, "ae",
                CoreCheckProperties.USE_RULES, "CG0002", CoreCheckProperties.MAX_ERRORS_PER_RULE, "1"), null);
        assertEquals(1, some.getMembers().size());
        assertEquals(1, some.getMembers().get(0).getFindings().size());
        // DM was not checked in this run but loses its flag, so member flags follow only the
        // latest run.
        assertEquals(List.of(true, false),
                manager.getLibraryMembers(lib).map(LocalLibraryMemberRef::containsFindings).toList());
    }

    @Test
    void passesNamedReferenceLibrary() throws IOException {
        manager.getLibraryRef(TestData.studyFolder(Files.createDirectories(dir.resolve("other"))).toUri(), null, null);
        // With OTHER named as the reference library, the run still checks both datasets of lib.
        assertEquals(2, manager.runCoreCheck(lib, values(CoreCheckProperties.REFERENCE_LIBRARY, "OTHER"), null)
                .getMembers().size());
        // An unknown reference library name fails the run instead of being ignored.
        assertEquals("Reference library not found among open libraries: NONE", assertThrows(IOException.class,
                () -> manager.runCoreCheck(lib, values(CoreCheckProperties.REFERENCE_LIBRARY, "NONE"), null))
                .getMessage());
    }

    @Test
    void refusesRunsThatCanNotCheck() throws IOException {
        assertEquals("CDISC CORE check requires both a standard and a version to be set.", assertThrows(
                IOException.class, () -> manager.runCoreCheck(lib, values(CoreCheckProperties.STANDARD, ""), null))
                .getMessage());
        // A rules directory setting that points at a file rather than a folder counts as not
        // existing.
        assertTrue(assertThrows(IOException.class, () -> manager.runCoreCheck(lib,
                values(CoreCheckProperties.RULES_DIR, rules.resolve("packages.json").toString()), null))
                .getMessage().startsWith("Configured CDISC CORE rules directory does not exist"));
        // FDA has no entry in packages.json. So even with a rule id chosen, the message joins the
        // empty selection with the missing family, standard and version.
        assertEquals("No rules selected for validation. No rule package found for: FDA sdtmig 3-4.",
                assertThrows(IOException.class, () -> manager.runCoreCheck(lib,
                        values(CoreCheckProperties.FAMILIES, "FDA", CoreCheckProperties.USE_RULES, "CG0001"), null))
                        .getMessage());
        // Selecting only LB, which the study lacks, leaves nothing to check.
        assertEquals("No data sets selected for validation.", assertThrows(IOException.class,
                () -> manager.runCoreCheck(lib, values(CoreCheckProperties.USE_TABLES, "LB"), null)).getMessage());
        // A library on an empty folder has no datasets at all, which is a different error from
        // filtering every dataset away.
        final IDataTableLibraryRef empty = manager.getLibraryRef(Files.createDirectories(dir.resolve("e")).toUri(), null, null);
        assertEquals("Library contains no datasets to validate.",
                assertThrows(IOException.class, () -> manager.runCoreCheck(empty, values(), null)).getMessage());
    }

    @Test
    void expandsRecentCtPackageFromLibrary() throws IOException {
        // CoreLibraryAccess lists CT packages from the ct subfolder of the folder named by
        // cdisc.library.dir, so the property below is set to this folder's parent.
        final Path library = Files.createDirectories(dir.resolve("library/ct"));
        // The content is only an empty object, because the file names alone become package ids,
        // with ".json" stripped and sorted.
        Files.writeString(library.resolve("sdtmct-2023-12-15.json"), "{}");
        Files.writeString(library.resolve("sdtmct-2024-09-27.json"), "{}");
        System.setProperty("cdisc.library.dir", library.getParent().toString());
        final Property ct = manager.getCoreCheckProperties(lib).stream()
                .filter(p -> p.name().equals("CT Packages")).findFirst().orElseThrow();
        // "<recent>" comes first, ahead of the sorted ids.
        assertEquals(List.of("<recent>", "sdtmct-2023-12-15", "sdtmct-2024-09-27"), ct.allowedValues());
        // The default joins the newest listed package with a define-xml CT id, separated by a
        // comma.
        assertEquals("sdtmct-2024-09-27,define-xmlct-2024-03-29", ct.defaultValue());
        // Choosing "<recent>" is accepted, and the run checks both datasets.
        assertEquals(2, manager.runCoreCheck(lib, values(CoreCheckProperties.CT_PACKAGES, "<recent>"), null)
                .getMembers().size());
    }

    @Test
    void parsesSettingsRules() {
        // An unset or non-numeric limit gives null, while surrounding blanks are trimmed, so " -1
        // " parses to -1.
        assertNull(CoreEngineRunner.resolveMaxErrorsPerRule(values()));
        assertNull(CoreEngineRunner.resolveMaxErrorsPerRule(values(CoreCheckProperties.MAX_ERRORS_PER_RULE, "x")));
        assertEquals(-1, CoreEngineRunner.resolveMaxErrorsPerRule(values(CoreCheckProperties.MAX_ERRORS_PER_RULE, " -1 ")));
        // Filtering only needs a domain, so the other DatasetEntry arguments may be null.
        final List<DatasetEntry> entries = List.of(new DatasetEntry(manager, null, "AE", null),
                new DatasetEntry(manager, null, "DM", null));
        assertEquals(List.of("AE"), CoreEngineRunner.filterDatasets(entries, values(CoreCheckProperties.USE_TABLES, "ae"))
                .stream().map(DatasetEntry::domain).toList());
        // As these cases show, "SDTM_IG" maps to "sdtmig" and "ADaM-IG 1.3" to "adamig", and an
        // unrecognised name yields an empty string.
        assertEquals("sdtmig", CoreCheckProperties.normalizeStandardRoot("SDTM_IG"));
        assertEquals("adamig", CoreCheckProperties.normalizeStandardRoot("ADaM-IG 1.3"));
        assertEquals("", CoreCheckProperties.normalizeStandardRoot("unknown"));
    }
}
