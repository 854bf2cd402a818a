/*
 * Tests metadata libraries built by the local manager. A Define-XML file written beside the
 * datasets by TestData.define is laid over the column metadata loaded from the data files. A
 * folder without such a file keeps the defaults. The Define file can itself be opened as a
 * library, and its code lists are added after the folder's format tables for decoding.
 * DefineXmlMetadata.read is also tested directly on a Define 2.0 document.
 */
package net.ralsania.datatable.manager.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.TestData;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.impl.metadata.DefineXmlMetadata;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.metadata.IColumnMetadata;
import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.values.DataValueType;

class MetadataLibraryTest {

    @TempDir
    Path dir;
    LocalDataTableManager manager = new LocalDataTableManager();

    @Test
    void laysDefineOverLoadedColumns() throws IOException {
        // Builds the study folder, writes a define.xml into it and returns that file's path.
        final Path define = TestData.define(TestData.studyFolder(dir));
        final IMetadataLibrary md = manager.getMetadataLibrary(manager.getLibraryRef(dir.toUri(), null, null));
        // The library name and standard attributes come from the Define file, not from the folder
        // name.
        assertEquals("S1 Pilot", md.getName());
        assertEquals(Optional.of("SDTMIG"), md.getMetaValue("StandardName"));
        assertEquals(Optional.of("3.4"), md.getMetaValue("StandardVersion"));
        assertEquals(Optional.of("2.1.7"), md.getMetaValue("DefineVersion"));
        assertEquals(Optional.of("sdtmct-2024-09-27,define-xmlct-2024-03-29"), md.getMetaValue("CtPackages"));
        // SourceUri records which Define file supplied the metadata.
        assertEquals(Optional.of(define.toUri().toString()), md.getMetaValue("SourceUri"));
        // The lookup with lower-case "dm" succeeds, as does "AE" further down, so table lookup
        // ignores case.
        final IDataTableMetadata dm = md.getDataTable("dm").orElseThrow();
        assertEquals(5, dm.getColumns().size());
        final IColumnMetadata usubjid = dm.getColumn("USUBJID").orElseThrow();
        // USUBJID gets key sequence 2 and role Identifier from the Define file.
        assertEquals(2, usubjid.getKeySequence());
        assertEquals("Identifier", usubjid.getRole());
        final IColumnMetadata sex = dm.getColumn("SEX").orElseThrow();
        assertEquals("CL.SEX", sex.getCodelist());
        // Display format and length survive the overlay, so they still come from the loaded
        // columns.
        assertEquals("$SEX.", sex.getDisplayFormat());
        assertEquals(8, sex.getLength());
        final IColumnMetadata age = dm.getColumn("AGE").orElseThrow();
        assertEquals(DataValueType.LONG, age.getType());
        // AGE has key sequence 0 and a null role, which means Define gives it no key and no role.
        assertEquals(0, age.getKeySequence());
        assertNull(age.getRole());
        assertEquals(3, md.getDataTable("AE").orElseThrow().getColumn("AESEQ").orElseThrow().getKeySequence());
    }

    @Test
    void folderWithoutDefineKeepsDefaults() throws IOException {
        final IMetadataLibrary md = manager.getMetadataLibrary(
                manager.getLibraryRef(TestData.studyFolder(dir).toUri(), null, null));
        // Without a Define file, the name falls back to the upper-cased folder name and the meta
        // values are empty.
        assertEquals(dir.getFileName().toString().toUpperCase(), md.getName());
        assertTrue(md.getMetaValue("StandardName").isEmpty());
        final IColumnMetadata usubjid = md.getDataTable("DM").orElseThrow().getColumn("USUBJID").orElseThrow();
        // Key sequence stays 0 and the codelist stays null, because nothing overlays the loaded
        // columns.
        assertEquals(0, usubjid.getKeySequence());
        assertNull(usubjid.getCodelist());
    }

    @Test
    void opensDefineXmlAsLibrary() throws IOException {
        final Path define = TestData.define(TestData.studyFolder(dir));
        // Opened by its own URI, the Define file lists the same AE and DM members as the folder,
        // while a plain dataset file still gives null.
        final IDataTableLibraryRef lib = manager.getLibraryRef(define.toUri(), null, null);
        assertEquals(define.toUri().toString(), lib.getUri());
        assertEquals(List.of("AE", "DM"), manager.getLibraryMembers(lib).map(LocalLibraryMemberRef::getName).toList());
        assertNull(manager.getLibraryRef(dir.resolve("dm.json").toUri(), null, null));
    }

    @Test
    void decodesThroughDefineCodeListsAfterFormatTables() throws IOException {
        TestData.define(TestData.studyFolder(dir));
        final IDataTableLibraryRef lib = manager.getLibraryRef(dir.toUri(), null, null);
        final List<LocalFormatRef> formats = manager.getFormats(manager.getFormatCatalog(lib))
                .map(f -> (LocalFormatRef) f).toList();
        // The Define code list comes after the three folder formats, with a "$" in front of its
        // name as a character format, and the catalog's last row has type C.
        assertEquals(List.of("$SEX", "NY", "RATIO", "$No Yes Response"), formats.stream().map(LocalFormatRef::getName).toList());
        final IDataTable catalog = manager.getDataTableRef(manager.getFormatCatalog(lib)).getTable();
        assertEquals("C", catalog.getDataValue(catalog.getRowCount() - 1, "TYPE").getValueAsString());
        // The folder format has no label, while the Define format's label is its code list name.
        assertNull(formats.get(0).getLabel());
        assertEquals("No Yes Response", formats.get(3).getLabel());
        // While formats.json exists, SEX decodes through the folder's $SEX to "Female".
        assertEquals("Female", page(lib));

        Files.delete(dir.resolve("formats.json"));
        // A new manager is needed because a manager reuses a library it has already opened; once
        // formats.json is gone, decoding falls through to the Define code list and gives "Woman".
        manager = new LocalDataTableManager();
        assertEquals("Woman", page(manager.getLibraryRef(dir.toUri(), null, null)));
    }

    /**
     * Reads the first DM row and returns the formatted SEX value in column 2.
     */
    private String page(IDataTableLibraryRef aLib) throws IOException {
        final LocalLibraryMemberRef dm = manager.getLibraryMembers(aLib).filter(m -> m.getName().equals("DM"))
                .findFirst().orElseThrow();
        final LocalDataTablePage page = (LocalDataTablePage) manager.getRecords(manager.getDataTableRef(dm, null, null), 0, 1);
        return page.getFormattedDataValue(0, 2).getFormatted();
    }

    @Test
    void readsDefine20StandardAttributes() throws IOException {
        // A minimal Define 2.0 document using the def v2.0 namespace, whose code list mixes an
        // EnumeratedItem and a CodeListItem.
        final Path file = Files.writeString(dir.resolve("define.xml"), """
                <ODM xmlns="http://www.cdisc.org/ns/odm/v1.3" xmlns:def="http://www.cdisc.org/ns/def/v2.0">
                 <Study OID="S2"><MetaDataVersion OID="M" def:DefineVersion="2.0.0" def:StandardName="SDTM-IG"
                  def:StandardVersion="3.1.2"><CodeList OID="CL.A" Name="AGEU"><EnumeratedItem CodedValue="YEARS"/>
                  <CodeListItem CodedValue="D"/></CodeList></MetaDataVersion></Study></ODM>""");
        final DefineXmlMetadata md = DefineXmlMetadata.read(file);
        // The document gives no study name, so the name is null.
        assertNull(md.getName());
        assertEquals(Optional.of("SDTM-IG"), md.getMetaValue("StandardName"));
        assertEquals(Optional.of("3.1.2"), md.getMetaValue("StandardVersion"));
        assertEquals(Optional.of("2.0.0"), md.getMetaValue("DefineVersion"));
        assertTrue(md.getMetaValue("CtPackages").isEmpty());
        final ValueFormat ageu = md.getFormats().get(0);
        assertEquals("AGEU", ageu.getName());
        // The CodeListItem D has no decode in the document, and the test expects it to map to
        // itself.
        assertEquals("D", ageu.getValueMap().get("D"));
    }
}
