/*
 * Writes small Dataset-JSON files and other fixtures into a test folder. dsj builds the whole
 * document in memory from a compact column spec and row arrays, then writes it. withAttributes
 * rereads a written file and adds top-level text attributes. define copies a classpath resource,
 * and studyFolder calls dsj three times to build a small study.
 */
package net.ralsania.datatable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Writes small Dataset-JSON 1.1 files for tests.
 */
public final class TestData {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private TestData() {
    }

    /**
     * Columns are given as "NAME[:dataType[:displayFormat[:label[:keySequence]]]]" separated by blanks.
     */
    public static Path dsj(Path aDir, String aFile, String aColumns, Object[]... aRows) throws IOException {
        // The table name is the file name cut at its first dot and uppercased, so "lb.json" gives
        // "LB", and records equals the number of rows.
        final ObjectNode root = MAPPER.createObjectNode().put("datasetJSONVersion", "1.1.0")
                .put("records", aRows.length).put("name", aFile.replaceAll("\\..*", "").toUpperCase())
                .put("label", "Table " + aFile);
        final ArrayNode columns = root.putArray("columns");
        for (String spec : aColumns.trim().split("\\s+")) {
            // Splitting with limit -1 keeps empty parts, and copyOf pads to five with null. So
            // "SEX::$SEX." gives dataType "" and displayFormat "$SEX.", while "AGE:integer" leaves
            // the last three parts null.
            final String[] p = Arrays.copyOf(spec.split(":", -1), 5);
            // An empty or absent dataType becomes string, a missing label becomes the name
            // followed by " label", and every column gets length 8.
            final ObjectNode c = columns.addObject().put("itemOID", "IT." + p[0]).put("name", p[0])
                    .put("label", p[3] != null ? p[3] : p[0] + " label")
                    .put("dataType", p[1] == null || p[1].isEmpty() ? "string" : p[1]).put("length", 8);
            if (p[2] != null && !p[2].isEmpty()) {
                c.put("displayFormat", p[2]);
            }
            // When present, keySequence must be integer text, or parseInt throws
            // NumberFormatException.
            if (p[4] != null) {
                c.put("keySequence", Integer.parseInt(p[4]));
            }
        }
        // Row arrays are converted as is: Java nulls become JSON nulls and each value keeps its
        // JSON type, so 3 is a number and "4" is a string.
        root.set("rows", MAPPER.valueToTree(aRows));
        final Path file = aDir.resolve(aFile);
        MAPPER.writeValue(file.toFile(), root);
        return file;
    }

    /**
     * Adds top-level attributes (name, value, ...) to a Dataset-JSON file.
     */
    public static Path withAttributes(Path aFile, String... aNamesAndValues) throws IOException {
        final ObjectNode root = (ObjectNode) MAPPER.readTree(aFile.toFile());
        // Names and values are read in pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < aNamesAndValues.length; i += 2) {
            root.put(aNamesAndValues[i], aNamesAndValues[i + 1]);
        }
        MAPPER.writeValue(aFile.toFile(), root);
        return aFile;
    }

    /**
     * Copies the test define.xml (Define-XML 2.1 of DM and AE, study "S1 Pilot") into the folder.
     */
    public static Path define(Path aDir) throws IOException {
        // The resource must be on the test classpath, and Files.copy throws if define.xml already
        // exists in the folder.
        try (InputStream in = TestData.class.getResourceAsStream("/define.xml")) {
            Files.copy(in, aDir.resolve("define.xml"));
        }
        return aDir.resolve("define.xml");
    }

    /**
     * A folder with dm.json, ae.json and a formats.json of $SEX (C), NY (N) and RATIO (N).
     */
    public static Path studyFolder(Path aDir) throws IOException {
        // Row three of dm holds an empty SEX, the text "x" in the integer AGE and a null HEIGHT.
        // These give a missing, an invalid and a missing cell.
        dsj(aDir, "dm.json", "STUDYID USUBJID SEX::$SEX. AGE:integer HEIGHT:float",
                new Object[] { "S1", "S1-001", "F", 34, 170.5 }, new Object[] { "S1", "S1-002", "M", null, 180.0 },
                new Object[] { "S1", "S1-003", "", "x", null });
        dsj(aDir, "ae.json", "STUDYID USUBJID AESEQ:integer AETERM AESER::NY.",
                new Object[] { "S1", "S1-001", 1, "HEADACHE", "1" }, new Object[] { "S1", "S1-001", 2, "NAUSEA", "0" },
                new Object[] { "S1", "S1-002", 1, "RASH", "1" });
        // formats.json is itself a Dataset-JSON table. Each row pairs a format name with one start
        // value, a label and a type letter.
        dsj(aDir, "formats.json", "FMTNAME START LABEL TYPE", new Object[] { "SEX", "F", "Female", "C" },
                new Object[] { "SEX", "M", "Male", "C" }, new Object[] { "NY", "0", "No", "N" },
                new Object[] { "NY", "1", "Yes", "N" }, new Object[] { "RATIO", "1", "0.5", "N" });
        return aDir;
    }
}
