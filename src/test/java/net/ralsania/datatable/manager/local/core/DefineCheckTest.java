/*
 * Tests Define-XML conformance checking on CoreLocalDataTableManager: which libraries qualify,
 * running JSON rule files from the folder named by corej.define.rules.dir, and the messages of
 * runs that cannot go ahead. defineLibrary opens a define.xml file itself as a library. rules()
 * writes four rules and only then sets the property, and the @AfterEach hook clears it again.
 */
package net.ralsania.datatable.manager.local.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.TestData;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalLibraryMemberRef;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;

class DefineCheckTest {

    @TempDir
    Path dir;
    CoreLocalDataTableManager manager = new CoreLocalDataTableManager();

    @AfterEach
    void clearSetting() {
        // refusesChecksThatCanNotRun needs the property unset at its start, which holds only if no
        // earlier test leaves it set.
        System.clearProperty("corej.define.rules.dir");
    }

    /**
     * The study data is written into dir, and its define.xml is moved beside it under aFileName,
     * such as "Define.XML". For "define.xml" the source and target are the same file, so
     * Files.move has no effect. The library URI is that file, not the folder.
     */
    private IDataTableLibraryRef defineLibrary(String aFileName) throws IOException {
        final Path define = TestData.define(TestData.studyFolder(dir));
        return manager.getLibraryRef(Files.move(define, dir.resolve(aFileName)).toUri(), null, null);
    }

    private Path rules() throws IOException {
        final Path rules = Files.createDirectories(dir.resolve("rules"));
        // DD0001 declares REJECT, yet its findings come back as Severity.ERROR.
        Files.writeString(rules.resolve("r1.json"), """
                {"id": "DD0001", "severity": "REJECT", "message": "ItemDef without codelist",
                 "xpath": "//odm:ItemDef[not(odm:CodeListRef)]/@Name"}""");
        // DD0002 applies only to Define-XML 2.1 and is the only WARNING rule, so any WARNING
        // finding comes from it.
        Files.writeString(rules.resolve("r2.json"), """
                {"id": "DD0002", "severity": "WARNING", "message": "No standard", "defineVersions": ["2.1"],
                 "xpath": "//odm:ItemGroupDef[not(@def:StandardOID)]"}""");
        // DD0003 applies only to Define-XML 2.0 and is reported as skipped for this document.
        Files.writeString(rules.resolve("r3.json"), """
                {"id": "DD0003", "severity": "ERROR", "message": "Old", "defineVersions": ["2.0"], "xpath": "//odm:ODM"}""");
        // DD0004 requires "ct", and with no controlled-terminology provider it is skipped.
        Files.writeString(rules.resolve("r4.json"), """
                {"id": "DD0004", "severity": "ERROR", "message": "CT", "requires": "ct", "xpath": "//odm:CodeList"}""");
        // The property is set only after all four files exist.
        System.setProperty("corej.define.rules.dir", rules.toString());
        return rules;
    }

    @Test
    void supportsDefineLibrariesOnly() throws IOException {
        // The file name is matched regardless of case.
        assertTrue(manager.supportsDefineCheck(defineLibrary("Define.XML")));
        // A library opened on the folder does not qualify, even though the folder holds a
        // define.xml.
        assertFalse(manager.supportsDefineCheck(manager.getLibraryRef(dir.toUri(), null, null)));
    }

    @Test
    void runsConformanceRulesAndAttachesReport() throws IOException {
        final IDataTableLibraryRef lib = defineLibrary("define.xml");
        rules();
        // An empty settings map is enough to run.
        final ValidationReport report = manager.runDefineCheck(lib, Map.of());
        assertEquals(1, report.getMembers().size());
        assertEquals("DEFINE", report.getMembers().get(0).getDomain());
        assertEquals("define.xml", report.getMembers().get(0).getFileName());
        final List<ValidationFinding> findings = report.getMembers().get(0).getFindings();
        assertEquals(6, findings.size());
        final ValidationFinding first = findings.get(0);
        assertEquals("DD0001", first.getRuleId());
        assertEquals(Severity.ERROR, first.getSeverity());
        // The variable names come from the XPath's element and attribute names, and the message
        // gets the XPath appended in brackets.
        assertEquals(List.of("ItemDef", "Name"), first.getVariableNames());
        assertEquals("ItemDef without codelist [//odm:ItemDef[not(odm:CodeListRef)]/@Name]", first.getMessage());
        assertEquals(Severity.WARNING, findings.get(5).getSeverity());
        assertEquals(List.of("DD0003 Not applicable to the document's Define-XML version",
                "DD0004 Skipped \u2014 no controlled-terminology provider configured"),
                report.getSkippedRules().stream().map(s -> s.getCoreId() + " " + s.getReason()).toList());
        // A define check flags no library member.
        assertTrue(manager.getLibraryMembers(lib).noneMatch(LocalLibraryMemberRef::containsFindings));
    }

    @Test
    void refusesChecksThatCanNotRun() throws IOException {
        final IDataTableLibraryRef lib = defineLibrary("define.xml");
        // With the property unset, the error points to the COREJ_DEFINE_RULES_DIR setting.
        assertTrue(assertThrows(IOException.class, () -> manager.runDefineCheck(lib, Map.of())).getMessage()
                .contains("COREJ_DEFINE_RULES_DIR"));
        // A folder that does not exist gives the same hint.
        System.setProperty("corej.define.rules.dir", dir.resolve("none").toString());
        assertTrue(assertThrows(IOException.class, () -> manager.runDefineCheck(lib, Map.of())).getMessage()
                .contains("COREJ_DEFINE_RULES_DIR"));
        rules();
        // The document is truncated after the rules are in place, so parsing is the only thing
        // left to fail.
        Files.writeString(dir.resolve("define.xml"), "<ODM>");
        assertTrue(assertThrows(IOException.class, () -> manager.runDefineCheck(lib, Map.of())).getMessage()
                .startsWith("Define-XML conformance validation failed"));
        // A library on the folder is refused with its own message.
        final IDataTableLibraryRef folder = manager.getLibraryRef(dir.toUri(), null, null);
        assertTrue(assertThrows(IOException.class, () -> manager.runDefineCheck(folder, Map.of())).getMessage()
                .startsWith("Not a local define.xml library"));
    }

    @Test
    void resolvesLocalDefinePaths() {
        // toLocalPath accepts plain paths, file: URIs and drive-letter paths, and keeps the name's
        // case. It returns null for other URI schemes, for a root path, and for a file not named
        // define.xml (ignoring case).
        assertEquals(Path.of("/data/define.xml"), DefineCheckRunner.toLocalPath("/data/define.xml"));
        assertEquals(Path.of("/data/Define.XML"), DefineCheckRunner.toLocalPath("file:///data/Define.XML"));
        assertEquals(Path.of("C:/data/define.xml"), DefineCheckRunner.toLocalPath("C:/data/define.xml"));
        assertNull(DefineCheckRunner.toLocalPath("jar:file:/lib/x.jar!/define.xml"));
        assertNull(DefineCheckRunner.toLocalPath("/"));
        assertNull(DefineCheckRunner.toLocalPath("/data/dm.json"));
    }
}
