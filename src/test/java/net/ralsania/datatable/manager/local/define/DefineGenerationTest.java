/*
 * Tests define.xml generation with LocalDataTableManager. It covers the per-dataset attribute plan
 * that planDefineExport builds for Dataset-JSON output, and writeDefine either building a
 * Define-XML 2.1 document from table metadata or copying an existing define.xml. It also covers
 * the OidResolver, DefineModelBuilder.mapDataType and CodelistExtractor helpers. Written files are
 * parsed namespace-aware, and attrs collects one attribute from every element with a given local
 * name, in document order.
 */
package net.ralsania.datatable.manager.local.define;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.ralsania.cdisc.define.CodeList;
import net.ralsania.datatable.TestData;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.DefineExportPlan;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalDataTableManager;
import net.ralsania.datatable.provider.dsj.DsjProviderSupplier;
import net.ralsania.datatable.values.DataValueType;

class DefineGenerationTest {

    /**
     * This Dataset-JSON format is used for planning and writing; the XPT FileInfo further down is
     * a format that gets no plan.
     */
    private static final FileInfo DSJ = DsjProviderSupplier.FIS.get(0);

    @TempDir
    Path dir;
    LocalDataTableManager manager = new LocalDataTableManager();

    /**
     * Opens a library on a fresh study folder filled by TestData.
     */
    private IDataTableLibraryRef study() throws IOException {
        return manager.getLibraryRef(TestData.studyFolder(Files.createDirectories(dir.resolve("study"))).toUri(),
                null, null);
    }

    private static Document parse(Path aFile) throws Exception {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // getElementsByTagNameNS and getAttributeNS below only find nodes parsed with namespace
        // awareness.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(aFile.toFile());
    }

    private static List<String> attrs(Document aDoc, String aElement, String aAttribute) {
        // "*" matches every namespace, so elements are found by local name alone.
        final NodeList nodes = aDoc.getElementsByTagNameNS("*", aElement);
        // getAttribute yields "" for a missing attribute, which is why KeySequence reads "1", "",
        // "", "" across four items.
        return java.util.stream.IntStream.range(0, nodes.getLength())
                .mapToObj(i -> ((Element) nodes.item(i)).getAttribute(aAttribute)).toList();
    }

    @Test
    void plansDefineExportForDatasetJson() throws IOException {
        final IDataTableLibraryRef lib = study();
        final DefineGenerationService service = new DefineGenerationService(manager);
        final DefineExportPlan plan = service.planDefineExport(lib, DSJ);
        assertTrue(plan.applicable());
        // Without source attributes everything is derived: study OID "ST.STUDY", metadata version
        // "MDV." plus that OID, and group and item prefixes from the domain, "IG.DM" and "IT.DM.".
        assertEquals(Map.of("METADATA_REF", "define.xml", "STUDY_OID", "ST.STUDY", "METADATA_VERSION_OID",
                "MDV.ST.STUDY", "ITEM_OID_PREFIX", "IT.DM.", "ITEM_GROUP_OID", "IG.DM"), plan.byDataset().get("DM"));

        // Study-level OIDs set on ae.json also apply to DM. AE, whose file now carries its own
        // itemGroupOID, gets no ITEM_GROUP_OID entry.
        TestData.withAttributes(dir.resolve("study/ae.json"), "studyOID", "S1", "metaDataVersionOID", "MDV.S1",
                "itemGroupOID", "IG.AE.SRC");
        final Map<String, Map<String, String>> sourced = service.planDefineExport(lib, DSJ).byDataset();
        assertEquals("S1", sourced.get("DM").get("STUDY_OID"));
        assertEquals("MDV.S1", sourced.get("DM").get("METADATA_VERSION_OID"));
        assertFalse(sourced.get("AE").containsKey("ITEM_GROUP_OID"));

        // A format other than Dataset-JSON, or no format, makes the plan not applicable.
        assertFalse(service.planDefineExport(lib, new FileInfo(UUID.randomUUID(), "XPT", "xpt")).applicable());
        assertFalse(service.planDefineExport(lib, null).applicable());
        // Once the study has a define.xml, the plan holds only METADATA_REF.
        TestData.define(dir.resolve("study"));
        assertEquals(Map.of("METADATA_REF", "define.xml"), service.planDefineExport(lib, DSJ).byDataset().get("AE"));
    }

    @Test
    void generatesDefineFromTables() throws Exception {
        // A format table without TYPE holds character formats.
        TestData.dsj(TestData.studyFolder(Files.createDirectories(dir.resolve("study"))), "formats.json",
                "FMTNAME START LABEL", new Object[] { "SEX", "F", "Female" }, new Object[] { "SEX", "M", "Male" });
        final IDataTableLibraryRef lib = manager.getLibraryRef(dir.resolve("study").toUri(), null, null);
        // As the assertions show, USUBJID becomes key 1 and SEX links to the $SEX codelist. The
        // integer with DATE9. maps to date, and the float with DATETIME20. maps to datetime.
        TestData.dsj(dir.resolve("study"), "dm.json", "USUBJID::::1 SEX::$SEX. BRTHDTN:integer:DATE9. RFSTDTN:float:DATETIME20.",
                new Object[] { "001", "F", 100, 1.5 });
        // The lower-case "dm" still selects DM. With no define.xml in the study, the outcome is
        // GENERATED rather than COPIED.
        final DefineWriteResult result = new DefineGenerationService(manager).writeDefine(lib, List.of("dm"),
                Files.createDirectories(dir.resolve("out")), DSJ, "2026-12-17T10:00:00");
        assertEquals(DefineWriteResult.Outcome.GENERATED, result.outcome());
        final Document doc = parse(Path.of(result.path()));
        assertEquals("2.1.0", doc.getElementsByTagNameNS("*", "MetaDataVersion").item(0).getAttributes()
                .getNamedItemNS("http://www.cdisc.org/ns/def/v2.1", "DefineVersion").getNodeValue());
        assertEquals(List.of("IG.DM"), attrs(doc, "ItemGroupDef", "OID"));
        // Generated item OIDs have no domain part, unlike the planned "IT.DM." prefix.
        assertEquals(List.of("IT.USUBJID", "IT.SEX", "IT.BRTHDTN", "IT.RFSTDTN"), attrs(doc, "ItemDef", "OID"));
        assertEquals(List.of("text", "text", "date", "datetime"), attrs(doc, "ItemDef", "DataType"));
        assertEquals(List.of("1", "", "", ""), attrs(doc, "ItemRef", "KeySequence"));
        assertEquals(List.of("CL.SEX"), attrs(doc, "CodeListRef", "CodeListOID"));
        // The codelist keeps "$" in its SAS format name and is text, because its format table has
        // no TYPE.
        assertEquals(List.of("$SEX"), attrs(doc, "CodeList", "SASFormatName"));
        assertEquals(List.of("text"), attrs(doc, "CodeList", "DataType"));
        assertEquals(List.of("F", "M"), attrs(doc, "CodeListItem", "CodedValue"));
        // The leaf links to the dataset file by name.
        assertEquals("dm.json", ((Element) doc.getElementsByTagNameNS("*", "leaf").item(0))
                .getAttributeNS("http://www.w3.org/1999/xlink", "href"));
    }

    @Test
    void copiesBackingDefineForWrittenDatasets() throws Exception {
        final IDataTableLibraryRef lib = study();
        // With define.xml present, writing only DM copies the existing document cut down to DM's
        // item group, items and codelist.
        TestData.define(dir.resolve("study"));
        final DefineWriteResult result = new DefineGenerationService(manager).writeDefine(lib, List.of("DM"),
                Files.createDirectories(dir.resolve("out")), DSJ, "2026-12-17T10:00:00");
        assertEquals(DefineWriteResult.Outcome.COPIED, result.outcome());
        final Document doc = parse(Path.of(result.path()));
        assertEquals(List.of("IG.DM"), attrs(doc, "ItemGroupDef", "OID"));
        assertEquals(List.of("IT.STUDYID", "IT.DM.USUBJID", "IT.DM.SEX"), attrs(doc, "ItemDef", "OID"));
        assertEquals(List.of("CL.SEX"), attrs(doc, "CodeList", "OID"));
        // AE's value-level metadata goes with it.
        assertEquals(List.of(), attrs(doc, "ValueListDef", "OID"));
        assertEquals(List.of(), attrs(doc, "WhereClauseDef", "OID"));
        assertEquals("dm.json", ((Element) doc.getElementsByTagNameNS("*", "leaf").item(0))
                .getAttributeNS("http://www.w3.org/1999/xlink", "href"));
    }

    @Test
    void resolvesIdentifiersAndTypes() {
        // The blank and hyphen in the study name become underscores under an "ST." prefix, and the
        // version OID just prefixes "MDV.".
        assertEquals("ST.My_Study_1", OidResolver.studyOid(null, "My Study-1"));
        assertEquals("MDV.ST.X", OidResolver.metaDataVersionOid(null, "ST.X"));
        // The leading "$", the width and decimals, and the trailing dot are dropped, and the name
        // is upper-cased.
        assertEquals("F", OidResolver.normalizeFormatName("$F10.2"));
        assertEquals("SEXL", OidResolver.normalizeFormatName("sexl."));
        // A date or time format turns a number into that type. A string stays text whatever its
        // format, and a double without a format is float.
        assertEquals("date", DefineModelBuilder.mapDataType(DataValueType.LONG, "DATE9."));
        assertEquals("time", DefineModelBuilder.mapDataType(DataValueType.DOUBLE, "TIME8."));
        assertEquals("text", DefineModelBuilder.mapDataType(DataValueType.STRING, "DATE9."));
        assertEquals("float", DefineModelBuilder.mapDataType(DataValueType.DOUBLE, null));
    }

    @Test
    void extractsCodelistsOfCharacterAndNumericFormats() throws IOException {
        // Both character and numeric formats of the study yield codelists, kept in the order SEX,
        // NY, RATIO.
        final Map<String, CodeList> codelists = CodelistExtractor.extract(manager, study());
        assertEquals(List.of("SEX", "NY", "RATIO"), List.copyOf(codelists.keySet()));
        assertEquals("text", codelists.get("SEX").getDataType());
        assertEquals("$SEX", codelists.get("SEX").getSasFormatName());
        // The numeric format NY gives an integer codelist whose SAS format name has no "$".
        assertEquals("integer", codelists.get("NY").getDataType());
        assertEquals("NY", codelists.get("NY").getSasFormatName());
        assertEquals(List.of("0", "1"), codelists.get("NY").getCodeListItems().stream().map(i -> i.getCodedValue()).toList());
    }
}
