/*
 * Tests how LocalDataTableManager opens a folder of JSON datasets as a library. It checks the
 * library's name and identity, the member listing with column metadata, paged record reads,
 * opening a single table by URI with the folder's formats, and the format catalog shown as a
 * table. Before each test, TestData.studyFolder builds the folder and the library ref is stored in
 * lib. The member helper picks a member out of that listing by name.
 */
package net.ralsania.datatable.manager.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.TestData;
import net.ralsania.datatable.library.folder.FolderMember;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.values.DataValueType;

class LocalDataTableManagerTest {

    @TempDir
    Path dir;
    LocalDataTableManager manager = new LocalDataTableManager();
    IDataTableLibraryRef lib;

    @BeforeEach
    void open() throws IOException {
        // Runs before every test, so lib always points at a freshly built study folder.
        lib = manager.getLibraryRef(TestData.studyFolder(dir).toUri(), null, null);
    }

    LocalLibraryMemberRef member(String aName) throws IOException {
        // orElseThrow makes the test fail with NoSuchElementException when no member has that
        // name.
        return manager.getLibraryMembers(lib).filter(m -> m.getName().equals(aName)).findFirst().orElseThrow();
    }

    @Test
    void opensFolderLibrary() throws IOException {
        // The library name is the folder name in upper case, and its URI is the folder URI.
        assertEquals(dir.getFileName().toString().toUpperCase(), lib.getName());
        assertEquals(dir.toUri().toString(), lib.getUri());
        // Asking again for the same folder gives back the same library object, so the manager
        // reuses it.
        assertSame(manager.asLocalRef(lib).getLibrary(),
                manager.asLocalRef(manager.getLibraryRef(dir.toUri(), null, null)).getLibrary());
        // A URI that points at a single dataset file gives no library.
        assertNull(manager.getLibraryRef(dir.resolve("dm.json").toUri(), null, null));
    }

    @Test
    void listsMembersWithColumns() throws IOException {
        final List<LocalLibraryMemberRef> members = manager.getLibraryMembers(lib).toList();
        assertEquals(List.of("AE", "DM"), members.stream().map(LocalLibraryMemberRef::getName).toList());
        assertEquals(dir.resolve("ae.json").toUri().toString(), members.get(0).getUri());
        assertFalse(members.get(0).containsFindings());
        // Column metadata is read from the member after casting it to FolderMember.
        final List<DataTableColumnMeta> cols = ((FolderMember) members.get(1).getMember()).getColumns();
        assertEquals("STUDYID USUBJID SEX AGE HEIGHT",
                cols.stream().map(DataTableColumnMeta::getName).collect(Collectors.joining(" ")));
        final DataTableColumnMeta sex = cols.get(2);
        assertEquals("SEX label", sex.getLabel());
        assertEquals("$SEX.", sex.getDisplayFormat());
        assertEquals(8, sex.getLength());
        // AGE is read as LONG and HEIGHT as DOUBLE.
        assertEquals(DataValueType.LONG, cols.get(3).getType());
        assertEquals(DataValueType.DOUBLE, cols.get(4).getType());
        // Extra column metadata is looked up by key, here "itemOID".
        assertEquals("IT.AGE", cols.get(3).getMetaData("itemOID"));
    }

    @Test
    void readsPagesOfRecords() throws IOException {
        final LocalDataTableRef ref = manager.getDataTableRef(member("DM"), null, null);
        assertEquals(3, manager.getMetaData(ref).getRowCount());
        // Start 1 with count 2 reads table rows 1 and 2 of the three DM rows.
        final LocalDataTablePage page = (LocalDataTablePage) manager.getRecords(ref, 1, 2);
        assertEquals(2, page.getRowCount());
        assertEquals("S1-002", page.getValue(0, 1));
        // HEIGHT holds the double 180.0, and its string form drops the fraction to "180".
        assertEquals(180.0, page.getValue(0, 4));
        assertEquals("180", page.getDataValue(0, 4).getValueAsString());
        // In the page, AGE is missing in row 0 and SEX is missing in row 1.
        assertTrue(page.getDataValue(0, 3).isMissingOrInvalid());
        assertTrue(page.getDataValue(1, 2).isMissingOrInvalid());
        // SEX is decoded through the $SEX. format, so M shows as "Male".
        assertEquals("Male", page.getFormattedDataValue(0, 2).getFormatted());
        assertEquals("S1-003", page.getRow(1).getValue(1));
        // Page row 1 maps to table row 2, which is the page start 1 plus 1.
        assertEquals(2, page.getRealRowIndex(1));
        // Reading past the page's two rows or five columns throws NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> page.getValue(2, 0));
        assertEquals(5, page.getColumnCount());
        assertEquals(0, page.getFirstColumn());
        assertThrows(NoSuchElementException.class, () -> page.getValue(0, 5));
        // A page built directly over rows 0 to 3, with null as the last argument, still spans all
        // five columns.
        final LocalDataTablePage all = new LocalDataTablePage(ref.getTable(), 0, 3, null);
        assertEquals(5, all.getColumnCount());
        assertEquals(0, all.getFirstColumn());
        // Start 2 with count 10 is cut to the single remaining row, and start 5 lies past the
        // three rows and gives an empty page.
        assertEquals(1, manager.getRecords(ref, 2, 10).getRowCount());
        assertEquals(0, manager.getRecords(ref, 5, 10).getRowCount());
    }

    @Test
    void opensTableByUriWithFolderFormats() throws IOException {
        final IDataTable ae = manager.getDataTable(dir.resolve("ae.json").toUri(), null, null);
        assertEquals("AE", ae.getMetaData().getName());
        // AESER is decoded with the folder's formats, and it can be reached by column name or by
        // index 4.
        assertEquals("Yes", ae.getFormattedDataValue(0, "AESER").getFormatted());
        assertEquals("No", ae.getFormattedDataValue(1, 4).getFormatted());
        // The study folder has no cm.json, so opening it throws IOException.
        assertThrows(IOException.class, () -> manager.getDataTable(dir.resolve("cm.json").toUri(), null, null));
    }

    @Test
    void listsLibraryFormats() throws IOException {
        final Map<String, LocalFormatRef> formats = manager.getFormats(manager.getFormatCatalog(lib))
                .map(f -> (LocalFormatRef) f).collect(Collectors.toMap(LocalFormatRef::getName, f -> f));
        // The folder defines three formats, sorted here by name.
        assertEquals(List.of("$SEX", "NY", "RATIO"), formats.keySet().stream().sorted().toList());
        assertEquals(2, formats.get("$SEX").getMappingsCount());
        // NY is categorical without a real mapping, while RATIO is the reverse.
        assertTrue(formats.get("NY").isCategorical());
        assertFalse(formats.get("NY").isRealMapping());
        assertTrue(formats.get("RATIO").isRealMapping());
        assertFalse(formats.get("RATIO").isCategorical());
    }

    @Test
    void showsFormatCatalogAsTable() throws IOException {
        // Each catalog row is one format mapping: $SEX's two mappings fill the first two rows, and
        // the other formats fill the remaining three.
        final LocalDataTableRef ref = manager.getDataTableRef(manager.getFormatCatalog(lib));
        assertEquals(5, ref.getMetaData().getRowCount());
        final IDataTablePage page = manager.getRecords(ref, 0, 5);
        // Catalog columns 0 to 3 hold the format name without "$", the type letter, the value and
        // its label.
        assertEquals("SEX", page.getValue(0, 0));
        assertEquals("C", page.getValue(0, 1));
        assertEquals("F", page.getValue(0, 2));
        assertEquals("Female", page.getValue(0, 3));
        // Row 2 is the first row after $SEX's mappings and has type N.
        assertEquals("N", page.getValue(2, 1));
    }
}
