/*
 * Tests how Dataset-JSON cells are converted and how value formats are looked up. The first test
 * writes a four-column file through TestData and checks each typed, missing and invalid cell. The
 * other two check that a stacked catalog returns the first catalog's format for a name, and how
 * format names are normalized.
 */
package net.ralsania.datatable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.impl.formats.FormatCatalog;
import net.ralsania.datatable.impl.formats.StackedFormatCatalog;
import net.ralsania.datatable.provider.dsj.DsjProviderSupplier;
import net.ralsania.datatable.values.DataValueType;

class FormatsAndValuesTest {

    @Test
    void readsDatasetJsonTypesAndMissingValues(@TempDir Path aDir) throws IOException {
        // Row two holds " " in the decimal column and "" in the string column, both missing, and
        // "x" in the boolean column, which is invalid. Row three puts "x" in the integer column,
        // which is invalid too.
        final Path file = TestData.dsj(aDir, "lb.json", "N:integer D:decimal B:boolean S",
                new Object[] { 3, "2.50", true, 7 }, new Object[] { "4", " ", "x", "" },
                new Object[] { "x", null, "false", null });
        final IDataTable t = DsjProviderSupplier.read(file.toUri(), null);
        assertEquals(DataValueType.LONG, t.getMetaData().getColumn("n").getType());
        // The JSON integer 3 becomes a Long, and the text "2.50" in the decimal column becomes
        // 2.5.
        assertEquals(3L, t.getValue(0, 0));
        assertEquals(2.5, t.getValue(0, 1));
        assertEquals(Boolean.TRUE, t.getValue(0, 2));
        // The JSON number 7 in the untyped column is kept as the text "7".
        assertEquals("7", t.getValue(0, 3));
        // The text "4" still converts to a long in an integer column.
        assertEquals(4L, t.getValue(1, 0));
        assertTrue(t.getDataValue(1, 1).isMissingOrInvalid());
        assertTrue(t.getDataValue(1, 2).isMissingOrInvalid());
        assertTrue(t.getDataValue(1, 3).isMissingOrInvalid());
        assertTrue(t.getDataValue(2, 0).isMissingOrInvalid());
        // An invalid cell holds no value, so it prints as empty text.
        assertEquals("", t.getDataValue(2, 0).getValueAsString());
        assertEquals(Boolean.FALSE, t.getValue(2, 2));
        // Top-level scalar attributes end up as meta values of the table.
        assertEquals("1.1.0", t.getMetaData().getMetaData("datasetJSONVersion"));
    }

    @Test
    void firstStackedCatalogWins() {
        final ValueFormat first = new ValueFormat("$SEX", null, Map.of("F", "Female"));
        final ValueFormat second = new ValueFormat("SEX", "Sex", Map.of("F", "Woman"));
        final ValueFormat other = new ValueFormat("NY", null, Map.of("1", "Yes"));
        final StackedFormatCatalog stack = new StackedFormatCatalog();
        stack.addCatalog(new FormatCatalog(null, List.of(first)));
        stack.addCatalog(new FormatCatalog(null, List.of(second, other)));
        // "$SEX" and "SEX" normalize to the same name, so the format from the first added catalog
        // is returned. "sex" and "NY." also match after normalization.
        assertSame(first, stack.getFormat("sex"));
        assertSame(other, stack.getFormat("NY."));
        // getFormats keeps one format per normalized name, with the earlier catalog winning, in
        // the order the catalogs were added.
        assertEquals(List.of(first, other), List.copyOf(stack.getFormats()));
        // An unknown name yields null rather than an exception.
        assertNull(stack.getFormat("AGEGR"));
    }

    @Test
    void matchesFormatNamesNormalized() {
        // Normalization drops a leading $, any width, decimals and the trailing dot, and
        // uppercases the rest.
        assertEquals("SEX", IFormatCatalog.normalizeName("$SEX."));
        assertEquals("SEX", IFormatCatalog.normalizeName("sex"));
        assertEquals("CHAR", IFormatCatalog.normalizeName("$char20."));
        assertEquals("DATE", IFormatCatalog.normalizeName("DATE9."));
        assertEquals("COMMA", IFormatCatalog.normalizeName("COMMA10.2"));
        // A format with an empty mapping is not a real mapping.
        assertFalse(new ValueFormat("X", null, Map.of()).isRealMapping());
    }
}
