/*
 * Tests how the local manager merges supplemental qualifier tables and related-record link tables
 * into a domain table. Each test writes small JSON datasets into a temporary folder with
 * TestData.dsj and opens one of them as a ref bound to the shared manager. The SUPP or RELREC file
 * is written into that same folder before the merge is called. The test then reads result columns
 * row by row with the column helper. Filtered or sorted views from updateDataTable are merged as
 * well, to check that merged values follow the view's rows and not the base table's rows.
 */
package net.ralsania.datatable.manager.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.TestData;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;

class ClinicalMergeTest {

    /**
     * Column list in the space-separated form that TestData.dsj takes; each SUPP row below gives
     * its values in this order.
     */
    private static final String SUPP = "STUDYID RDOMAIN USUBJID IDVAR IDVARVAL QNAM QLABEL QVAL";
    private static final String RELREC = "STUDYID RDOMAIN USUBJID IDVAR IDVARVAL RELTYPE RELID";
    /**
     * Record-level links that all share RELID R1: AE row AESEQ 1 of subject 001 is tied to CM rows
     * CMSEQ 1 and CMSEQ "2.0", and the tests expect "2.0" to match the integer CMSEQ 2.
     */
    private static final Object[][] RECORD_LINKS = { { "S1", "AE", "001", "AESEQ", "1", "", "R1" },
            { "S1", "CM", "001", "CMSEQ", "1", "", "R1" }, { "S1", "CM", "001", "CMSEQ", "2.0", "", "R1" } };
    /**
     * Links with a blank USUBJID and IDVARVAL, which the tests treat as dataset-level links
     * joining AE and CM through their GRPID columns under RELID RD.
     */
    private static final Object[][] DATASET_LINKS = { { "S1", "AE", "", "AEGRPID", "", "", "RD" },
            { "S1", "CM", "", "CMGRPID", "", "", "RD" } };

    @TempDir
    Path dir;
    /**
     * JUnit creates a new test instance for each test by default, so every test gets its own
     * manager.
     */
    LocalDataTableManager manager = new LocalDataTableManager();

    /**
     * Reads the file from the temp folder and wraps the table in a ref tied to this manager,
     * passing null for both extra arguments.
     */
    private LocalDataTableRef open(String aFile) throws IOException {
        return new LocalDataTableRef(manager, manager.getDataTable(dir.resolve(aFile).toUri(), null, null));
    }

    /**
     * Writes CM together with AE so that RELREC merges can find the CM table; AE's empty CM_EPOCH
     * column collides with the prefixed CM EPOCH, which the relrec test expects as CM_EPOCH_2.
     */
    private LocalDataTableRef ae() throws IOException {
        TestData.dsj(dir, "ae.json", "STUDYID USUBJID DOMAIN AESEQ:integer AETERM AEGRPID EPOCH CM_EPOCH",
                new Object[] { "S1", "001", "AE", 1, "HEADACHE", "G1", "TREATMENT", "" },
                new Object[] { "S1", "001", "AE", 2, "NAUSEA", "G2", "TREATMENT", "" },
                new Object[] { "S1", "002", "AE", 1, "RASH", "G1", "FOLLOW-UP", "" });
        TestData.dsj(dir, "cm.json", "STUDYID USUBJID DOMAIN CMSEQ:integer CMTRT CMGRPID EPOCH",
                new Object[] { "S1", "001", "CM", 1, "ASPIRIN", "G1", "SCREENING" },
                new Object[] { "S1", "001", "CM", 2, "IBUPROFEN", "G2", "TREATMENT" },
                new Object[] { "S1", "002", "CM", 1, "PARACETAMOL", "G1", "TREATMENT" });
        return open("ae.json");
    }

    /**
     * Uses getValueAsString for every row, so missing values compare as "" in the expected lists.
     */
    private static List<String> column(IDataTable aTable, String aColumn) {
        final List<String> values = new ArrayList<>();
        for (long r = 0; r < aTable.getRowCount(); r++) {
            values.add(aTable.getDataValue(r, aColumn).getValueAsString());
        }
        return values;
    }

    /**
     * Rewrites relrec.json on each call, so each call in a test replaces the links written by the
     * previous call.
     */
    private IDataTable relrec(LocalDataTableRef aBase, RelrecMergeSpec aSpec, Object[]... aLinks) throws IOException {
        TestData.dsj(dir, "relrec.json", RELREC, aLinks);
        return manager.mergeRelrecRelationships(aBase, aSpec).getTable();
    }

    @Test
    void mergesSuppIntoDomain() throws IOException {
        final LocalDataTableRef ae = ae();
        // SUPP rows are out of subject order on purpose; the expected values follow the AE rows:
        // (001,1) gets Y, (001,2) has no AETRTEM and gets "", and (002,1) gets N.
        TestData.dsj(dir, "SUPPAE.json", SUPP,
                new Object[] { "S1", "AE", "002", "AESEQ", "1", "AETRTEM", "Treatment Emergent", "N" },
                new Object[] { "S1", "AE", "001", "AESEQ", "1", "AETRTEM", "Treatment Emergent", "Y" },
                new Object[] { "S1", "AE", "001", "AESEQ", "2", "AESOSP", "Other Medically Important", "PNEUMONIA" });
        final IDataTable merged = manager.mergeSupplementalVariables(ae).getTable();
        assertEquals(3, merged.getRowCount());
        assertEquals(List.of("Y", "", "N"), column(merged, "AETRTEM"));
        assertEquals(List.of("", "PNEUMONIA", ""), column(merged, "AESOSP"));
        // The QLABEL of the qualifier becomes the label of the new column.
        assertEquals("Treatment Emergent", merged.getMetaData().getColumn("AETRTEM").getLabel());
        assertEquals(List.of("HEADACHE", "NAUSEA", "RASH"), column(merged, "AETERM"));
        // The view keeps only subject 001, so the merge yields just its two rows.
        final LocalDataTableRef filtered = manager.updateDataTable(ae,
                (t, r) -> "001".equals(t.getDataValue(r, "USUBJID").getValueAsString()), null);
        assertEquals(List.of("Y", ""), column(manager.mergeSupplementalVariables(filtered).getTable(), "AETRTEM"));
    }

    @Test
    void mergesSuppdmIntoDm() throws IOException {
        TestData.dsj(dir, "dm.json", "STUDYID USUBJID DOMAIN", new Object[] { "S1", "001", "DM" },
                new Object[] { "S1", "002", "DM" });
        // SUPPDM rows leave IDVAR and IDVARVAL blank, so they attach to a subject's DM row through
        // USUBJID alone.
        TestData.dsj(dir, "suppdm.json", SUPP, new Object[] { "S1", "DM", "002", "", "", "RACEOTH", "Race, Other", "MIXED" },
                new Object[] { "S1", "DM", "001", "", "", "COMPLT", "Completers", "Y" });
        final IDataTable merged = manager.mergeSupplementalDmVariables(open("dm.json")).getTable();
        assertEquals(List.of("", "MIXED"), column(merged, "RACEOTH"));
        assertEquals(List.of("Y", ""), column(merged, "COMPLT"));
        assertEquals("Race, Other", merged.getMetaData().getColumn("RACEOTH").getLabel());
        final LocalDataTableRef filtered = manager.updateDataTable(open("dm.json"),
                (t, r) -> "002".equals(t.getDataValue(r, "USUBJID").getValueAsString()), null);
        assertEquals(List.of("MIXED"), column(manager.mergeSupplementalDmVariables(filtered).getTable(), "RACEOTH"));
    }

    @Test
    void refusesTablesWithoutKeysOrSupp() throws IOException {
        TestData.dsj(dir, "lb.json", "STUDYID USUBJID LBSEQ:integer", new Object[] { "S1", "001", 1 });
        // lb.json lacks DOMAIN, so the merge refuses it with this exact message.
        assertEquals("Not all required columns found in table. Required are: STUDYID, USUBJID, DOMAIN.",
                assertThrows(IOException.class, () -> manager.mergeSupplementalVariables(open("lb.json"))).getMessage());
        // ae() has keys, but no SUPPAE file exists in this test, so the merge still throws.
        assertThrows(IOException.class, () -> manager.mergeSupplementalVariables(ae()));
        assertThrows(IOException.class, () -> manager.mergeSupplementalDmVariables(open("lb.json")));
    }

    @Test
    void mergesRelatedRecordsOfRelrec() throws IOException {
        final LocalDataTableRef ae = ae();
        // With an empty spec and no relrec file yet, the merge hands back the very same table
        // instance.
        assertSame(ae.getTable(), manager.mergeRelrecRelationships(ae, new RelrecMergeSpec(List.of())).getTable());
        final IDataTable merged = relrec(ae, new RelrecMergeSpec(List.of()), RECORD_LINKS);
        // AE row (001,1) is repeated once for each of its two CM links, while unlinked rows appear
        // once with blank CM columns.
        assertEquals(List.of("HEADACHE", "HEADACHE", "NAUSEA", "RASH"), column(merged, "AETERM"));
        assertEquals(List.of("ASPIRIN", "IBUPROFEN", "", ""), column(merged, "CMTRT"));
        assertEquals(List.of("SCREENING", "TREATMENT", "", ""), column(merged, "CM_EPOCH_2"));
        // Key columns shared with AE are not copied again under a CM_ prefix.
        assertFalse(merged.getMetaData().containsColumn("CM_STUDYID"));
        // Selecting CM under R1 keeps the four expanded rows; R9 matches no link and leaves the
        // three AE rows; selecting only EX adds no CM columns.
        assertEquals(4, relrec(ae, new RelrecMergeSpec(List.of(new RelrecMergeSpec.Item("CM", "R1"))), RECORD_LINKS)
                .getRowCount());
        assertEquals(3, relrec(ae, new RelrecMergeSpec(List.of(new RelrecMergeSpec.Item("CM", "R9"))), RECORD_LINKS)
                .getRowCount());
        assertTrue(relrec(ae, new RelrecMergeSpec(List.of(new RelrecMergeSpec.Item("EX", null))), RECORD_LINKS)
                .getMetaData().getColumnIndex("CMTRT") < 0);
        // The view drops AESEQ 2 and sorts USUBJID descending, so RASH of subject 002 comes first,
        // followed by the two HEADACHE rows expanded by the links.
        final LocalDataTableRef sorted = manager.updateDataTable(ae, (t, r) -> !"2".equals(t.getDataValue(r, "AESEQ")
                .getValueAsString()), DataTableOrder.builder().addOrder("USUBJID", OrderDirection.DESCENDING).build());
        final IDataTable view = manager.mergeRelrecRelationships(sorted, new RelrecMergeSpec(List.of())).getTable();
        assertEquals(List.of("RASH", "HEADACHE", "HEADACHE"), column(view, "AETERM"));
        assertEquals(List.of("", "ASPIRIN", "IBUPROFEN"), column(view, "CMTRT"));
    }

    @Test
    void joinsDatasetLevelLinksAndSkipsMixedLevels() throws IOException {
        final LocalDataTableRef ae = ae();
        // Rows are joined by subject and group id: subject 001 G1 gives ASPIRIN, 001 G2 gives
        // IBUPROFEN, and 002 G1 gives PARACETAMOL.
        assertEquals(List.of("ASPIRIN", "IBUPROFEN", "PARACETAMOL"),
                column(relrec(ae, new RelrecMergeSpec(List.of()), DATASET_LINKS), "CMTRT"));
        final Object[][] mixed = { RECORD_LINKS[0], RECORD_LINKS[1], DATASET_LINKS[0], DATASET_LINKS[1] };
        // When record-level and dataset-level links are mixed for the same domain pair, no CM
        // columns are added.
        assertFalse(relrec(ae, new RelrecMergeSpec(List.of()), mixed).getMetaData().containsColumn("CMTRT"));
    }
}
