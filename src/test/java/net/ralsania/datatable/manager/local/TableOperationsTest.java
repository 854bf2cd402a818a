/*
 * Tests LocalDataTableManager table operations on small JSON tables: filtering and sorting with
 * updateDataTable, key-table merges, table comparison, transposition, frequency counts and
 * descriptive statistics. It also tests DataTableSupport splitting and order-uniqueness checks.
 * The open helper writes a table with TestData.dsj and wraps it in a ref. The col helper reads a
 * column as strings, so missing values appear as "". Column specs use the NAME:type and
 * NAME::FORMAT. forms as written.
 */
package net.ralsania.datatable.manager.local;

import static net.ralsania.datatable.order.OrderDirection.ASCENDING;
import static net.ralsania.datatable.order.OrderDirection.DESCENDING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.TestData;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;

class TableOperationsTest {

    @TempDir
    Path dir;
    LocalDataTableManager manager = new LocalDataTableManager();

    /**
     * Writes the rows to the named file in the temp folder and opens it, so reusing a file name
     * overwrites the earlier table.
     */
    LocalDataTableRef open(String aFile, String aColumns, Object[]... aRows) throws IOException {
        return new LocalDataTableRef(manager,
                manager.getDataTable(TestData.dsj(dir, aFile, aColumns, aRows).toUri(), null, null));
    }

    /**
     * Goes through every row with getValueAsString, so null and invalid cells compare as "".
     */
    static List<String> col(LocalDataTableRef aRef, String aColumn) {
        final IDataTable t = aRef.getTable();
        return LongStream.range(0, t.getRowCount()).mapToObj(r -> t.getDataValue(r, aColumn).getValueAsString())
                .toList();
    }

    static DataTableOrder order(String aColumn, OrderDirection aDirection) {
        return DataTableOrder.builder().addOrder(aColumn, aDirection).build();
    }

    /**
     * Returns the varargs array unchanged, so rows read as row(...) calls.
     */
    static Object[] row(Object... aValues) {
        return aValues;
    }

    @Test
    void updateFiltersSortsAndRestartsFromBase() throws IOException {
        // Builds the study folder first so that the $SEX. format on the vs table can be decoded.
        TestData.studyFolder(dir);
        final LocalDataTableRef vs = open("vs.json", "ID SEX::$SEX. AVAL:integer", row("A", "F", 1),
                row("B", "M", null), row("C", "F", 3), row("D", "", 2), row("E", "M", 5));
        // AVAL must be present and above 1: A (1) and B (null) drop out, leaving C (3), D (2) and
        // E (5); the cast is to Long because integer cells hold Long values.
        final LocalDataTableRef kept = manager.updateDataTable(vs,
                (t, r) -> !t.getDataValue(r, "AVAL").isMissingOrInvalid() && (Long) t.getValue(r, 2) > 1, null);
        assertEquals(List.of("C", "D", "E"), col(kept, "ID"));
        final DataTableOrder o = DataTableOrder.builder().addOrder("SEX", ASCENDING).addOrder("AVAL", DESCENDING)
                .build();
        // A null filter on kept brings back all five rows, so each update starts again from the
        // base table. Sorting puts D ("") first, then F rows C (3) and A (1), then M rows B (null,
        // missing first) and E (5).
        final LocalDataTableRef sorted = manager.updateDataTable(kept, null, o);
        assertEquals(List.of("D", "C", "A", "B", "E"), col(sorted, "ID"));
        // The null filter leaves the view with no condition.
        assertNull(sorted.getMetaData().getCondition());
        // Sorted row 1 is C with SEX F, which decodes to "Female".
        assertEquals("Female", sorted.getTable().getFormattedDataValue(1, "SEX").getFormatted());
    }

    @Test
    void sortsMissingFirstInBothDirectionsAndNumbersByValue() throws IOException {
        // d's "x" is invalid in an integer column, so it sorts with the missing b. Numbers compare
        // by value, so 9 comes before 10 ascending and after it descending, and missing values
        // lead in both directions.
        final LocalDataTableRef t = open("n.json", "ID N:integer", row("a", 9), row("b", null), row("c", 10),
                row("d", "x"));
        assertEquals(List.of("b", "d", "a", "c"), col(manager.updateDataTable(t, null, order("N", ASCENDING)), "ID"));
        assertEquals(List.of("b", "d", "c", "a"), col(manager.updateDataTable(t, null, order("N", DESCENDING)), "ID"));
    }

    @Test
    void mergesKeyTableOnFirstMatch() throws IOException {
        final LocalDataTableRef ae = open("ae.json", "USUBJID AESEQ:integer AETERM", row("S1", 1, "HEADACHE"),
                row("S1", 2, "NAUSEA"), row("S2", 1, "RASH"));
        // S1 appears twice in the key table, and the merge takes its first match, F; S2 has no
        // match and gets "".
        final LocalDataTableRef key = open("key.json", "USUBJID SEX AETERM", row("S1", "F", "OTHER"),
                row("S1", "M", "OTHER"), row("S3", "M", "OTHER"));
        // A null last argument brings over every key-table column not already present in the base
        // table.
        final LocalDataTableRef all = manager.mergeKeyTable(ae, key, new String[] { "USUBJID" }, null);
        assertEquals(List.of("USUBJID", "AESEQ", "AETERM", "SEX"),
                all.getMetaData().getAllColumns().map(c -> c.getName()).toList());
        // AETERM is taken by the base table, so the key table's one drops out.
        assertEquals(List.of("HEADACHE", "NAUSEA", "RASH"), col(all, "AETERM"));
        assertEquals(List.of("F", "F", ""), col(all, "SEX"));

        // The view keeps AESEQ 1, compared as 1L, and sorts USUBJID descending to S2, S1; the
        // merge adds only SEX and keeps the view's condition.
        final LocalDataTableRef view = manager.updateDataTable(ae, (t, r) -> t.getValue(r, 1).equals(1L),
                order("USUBJID", DESCENDING));
        final LocalDataTableRef merged = manager.mergeKeyTable(view, key, new String[] { "USUBJID" },
                new String[] { "SEX" });
        assertEquals(List.of("S2", "S1"), col(merged, "USUBJID"));
        assertEquals(List.of("", "F"), col(merged, "SEX"));
        assertNotNull(merged.getMetaData().getCondition());
    }

    @Test
    void pairsNumericKeysByValueWhateverTheirType() throws IOException {
        final LocalDataTableRef visits = open("visits.json", "VISITNUM:float VISIT", row(1.0, "SCREENING"),
                row(2.0, "WEEK 4"));
        // VISITNUM is float in visits and integer in vs: 2 finds WEEK 4, 1 finds SCREENING, and
        // the null row finds nothing.
        final LocalDataTableRef vs = open("vs.json", "VISITNUM:integer", row(2), row((Object) null), row(1));
        final String[] by = { "VISITNUM" };
        assertEquals(List.of("WEEK 4", "", "SCREENING"), col(manager.mergeKeyTable(vs, visits, by, null), "VISIT"));
        // With visits as the base and tolerance 0, both base visits match exactly, and vs's null
        // row, which matches nothing, is reported last as COMPARE ONLY.
        assertEquals(List.of("EQUAL", "EQUAL", "COMPARE ONLY"), col(manager.compareTables(visits, vs, by, 0), "_STATUS"));
    }

    @Test
    void comparesTablesByKeyAndByPosition() throws IOException {
        final LocalDataTableRef base = open("b.json", "ID:integer NAME VAL:float", row(1, "A", 1.0),
                row(2, "B", 2.0), row(3, "C", 3.0));
        final LocalDataTableRef cmp = open("c.json", "ID:integer NAME VAL:float EXTRA", row(2, "B", 2.05, "x"),
                row(1, "Z", 1.5, "y"), row(4, "D", 4.0, "z"));
        // ID 1 differs in NAME (A vs Z) and VAL (1.0 vs 1.5); ID 2 differs by 0.05 in VAL, within
        // the 0.1 tolerance, so it is EQUAL; ID 3 is only in base and ID 4 only in cmp.
        final LocalDataTableRef res = manager.compareTables(base, cmp, new String[] { "ID" }, 0.1);
        // The result has two status columns followed by the base columns, so cmp's extra EXTRA
        // column is not carried over.
        assertEquals(List.of("_STATUS", "_DIFFERENCES", "ID", "NAME", "VAL"),
                res.getMetaData().getAllColumns().map(c -> c.getName()).toList());
        assertEquals(List.of("DIFFERENT", "EQUAL", "BASE ONLY", "COMPARE ONLY"), col(res, "_STATUS"));
        assertEquals(List.of("NAME, VAL", "", "", ""), col(res, "_DIFFERENCES"));
        assertEquals(List.of("1", "2", "3", "4"), col(res, "ID"));

        // With no key columns, rows pair by position, and each of the three pairs differs in ID,
        // NAME and VAL.
        final LocalDataTableRef byPos = manager.compareTables(base, cmp, null, 0.1);
        assertEquals(List.of("ID, NAME, VAL", "ID, NAME, VAL", "ID, NAME, VAL"), col(byPos, "_DIFFERENCES"));
    }

    @Test
    void transposesByKeyColumn() throws IOException {
        final String cols = "USUBJID PARAMCD PARAM AVAL:float AVALC";
        final LocalDataTableRef lb = open("lb.json", cols, row("S2", "ALT", "Alanine", 20, "H"),
                row("S1", "ALT", "Alanine", 10, "N"), row("S1", "AST", "Aspartate", 30, "N"),
                row("S2", "AST", "Aspartate", 40, "H"));
        final String[] by = { "USUBJID" };
        // PARAMCD values name the new columns, PARAM supplies their labels and AVAL their values,
        // and each extra column gets a suffix, as in ALT_AVALC.
        final LocalDataTableRef t = manager.transposeDataTable(lb, by, "PARAMCD", "PARAM", "AVAL",
                new String[] { "AVALC" });
        // The result's name is the source table's name with "+" appended.
        assertEquals("LB+", t.getName());
        assertEquals(List.of("USUBJID", "ALT", "ALT_AVALC", "AST", "AST_AVALC"),
                t.getMetaData().getAllColumns().map(c -> c.getName()).toList());
        assertEquals("Alanine", t.getMetaData().getColumn("ALT").getLabel());
        // Rows come out in key order S1, S2, although S2 comes first in the input.
        assertEquals(List.of("S1", "S2"), col(t, "USUBJID"));
        assertEquals(List.of("10", "20"), col(t, "ALT"));
        assertEquals(List.of("N", "H"), col(t, "AST_AVALC"));

        final LocalDataTableRef dup = open("lb2.json", cols, row("S1", "ALT", "A", 1, ""), row("S1", "ALT", "A", 2, ""));
        // Two ALT rows for the same subject cannot share one cell, so the transpose throws
        // IOException.
        assertThrows(IOException.class, () -> manager.transposeDataTable(dup, by, "PARAMCD", null, "AVAL", null));
        final NoSuchElementException ex = assertThrows(NoSuchElementException.class,
                () -> manager.transposeDataTable(lb, new String[] { "SUBJ" }, "PARAMCD", null, "VALUE", null));
        // The message lists every missing column, here SUBJ and VALUE.
        assertTrue(ex.getMessage().contains("SUBJ, VALUE"), ex.getMessage());
    }

    @Test
    void countsFrequenciesPlainAndByGroup() throws IOException {
        final LocalDataTableRef t = open("f.json", "ARM SEX", row("B", "F"), row("A", "M"), row("A", "F"),
                row("A", "F"));
        final LocalDataTableRef plain = manager.frequencyTable(t, null, "SEX");
        assertEquals(List.of("F", "M"), col(plain, "SEX"));
        // SEX F occurs 3 times and M once out of 4 rows, giving 75 and 25 percent.
        assertEquals(List.of("3", "1"), col(plain, "COUNT"));
        assertEquals(List.of("75", "25"), col(plain, "PERCENT"));
        final LocalDataTableRef grouped = manager.frequencyTable(t, new String[] { "ARM" }, "SEX");
        assertEquals(List.of("A", "A", "B"), col(grouped, "ARM"));
        assertEquals(List.of("F", "M", "F"), col(grouped, "SEX"));
        assertEquals(List.of("2", "1", "1"), col(grouped, "COUNT"));
        // Percentages are taken within each ARM group: A has F twice out of 3 rows, which is
        // 200/3, and B has its single F at 100.
        assertEquals(200.0 / 3, grouped.getTable().getValue(0, 3));
        assertEquals(100.0, grouped.getTable().getValue(2, 3));
        // null and "" are one missing category.
        final LocalDataTableRef flags = open("g.json", "FLAG", row((Object) null), row(""), row("Y"), row((Object) null),
                row("N"));
        final LocalDataTableRef missing = manager.frequencyTable(flags, null, "FLAG");
        // Two nulls and one "" make 3 missing values, and that missing category sorts first.
        assertEquals(List.of("", "N", "Y"), col(missing, "FLAG"));
        assertEquals(List.of("3", "1", "1"), col(missing, "COUNT"));
    }

    @Test
    void describesKnownNumbersPerGroup() throws IOException {
        final LocalDataTableRef t = open("d.json", "ARM X:float", row("A", 1), row("A", 2), row("B", 4),
                row("A", 6), row("A", null), row("B", 8));
        // Null X values are left out: group A keeps 1, 2 and 6, giving N 3, mean 3, median 2 and
        // sample std sqrt((4+1+9)/2), which is sqrt 7. Group B has 4 and 8, giving mean 6 and std
        // sqrt(8).
        final IDataTable d = manager.descriptiveTable(t, new String[] { "ARM" }, "X").getTable();
        assertEquals(List.of("ARM", "VARIABLE", "N", "MEAN", "STD", "MIN", "MEDIAN", "MAX"),
                d.getMetaData().getAllColumns().map(c -> c.getName()).toList());
        assertEquals(List.of("A", "X", 3L, 3.0, Math.sqrt(7), 1.0, 2.0, 6.0),
                LongStream.range(0, 8).mapToObj(c -> d.getValue(0, (int) c)).toList());
        assertEquals(List.of("B", "X", 2L, 6.0, Math.sqrt(8), 4.0, 6.0, 8.0),
                LongStream.range(0, 8).mapToObj(c -> d.getValue(1, (int) c)).toList());
    }

    @Test
    void splitsViewsInOrderOfFirstAppearanceOntoBaseRows() throws IOException {
        final LocalDataTableRef t = open("s.json", "K V:integer", row("b", 1), row("a", 2), row("b", 3),
                row("c", 4), row("a", 5));
        // Sorting V descending gives the view order a5, c4, b3, a2, b1, so the parts come out in
        // order of first appearance: a, c, b.
        final IDataTable sorted = manager.updateDataTable(t, null, order("V", DESCENDING)).getTable();
        final List<IDataTable> parts = new DataTableSupport(sorted).splitTable("K").toList();
        assertEquals(List.of("a", "c", "b"), parts.stream().map(p -> p.getDataValue(0, 0).getValueAsString()).toList());
        // Part a's rows map back to base rows 4 and 1, and its second row holds V 2.
        assertEquals(List.of(4L, 1L), LongStream.range(0, 2).mapToObj(parts.get(0)::getRealRowIndex).toList());
        assertEquals(2L, parts.get(0).getValue(1, 1));
    }

    @Test
    void checksOrderUniquenessOverAllOrderColumns() throws IOException {
        final LocalDataTableRef t = open("u.json", "K V:integer", row("a", 1), row("a", 2), row("b", null));
        final DataTableSupport sup = new DataTableSupport(t.getTable());
        // K alone repeats "a", but K with V is unique even though one V is null.
        assertFalse(sup.isOrderUnique(order("K", ASCENDING)));
        assertTrue(sup.isOrderUnique(DataTableOrder.builder().addOrder("K", ASCENDING).addOrder("V", ASCENDING).build()));
    }
}
