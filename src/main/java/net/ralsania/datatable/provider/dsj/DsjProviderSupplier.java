/*
 * Reads a Dataset-JSON file as a token stream in one pass, collecting top-level scalar attributes,
 * the column definitions and the rows. From these it builds column metadata, table metadata and
 * one value list per column. Both public methods go through the private read, which skips row
 * contents when only metadata is wanted but still counts the rows. Cells are converted by toValue
 * according to their column's type. A listener, if given, hears progress every PROGRESS_STEP rows
 * and at the last row.
 */
package net.ralsania.datatable.provider.dsj;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.values.DataValue;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads CDISC Dataset-JSON 1.1 files (.json) into tables.
 */
public final class DsjProviderSupplier {

    /**
     * The format descriptor for this reader: a fixed identifier, a display name and a file
     * extension.
     */
    public static final List<FileInfo> FIS = List.of(
            new FileInfo(UUID.fromString("5a0c2f8e-4d1b-4c39-9a57-0d2e3b6f7c11"), "Dataset-JSON", "json"));

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int PROGRESS_STEP = 1000;

    private DsjProviderSupplier() {
    }

    /**
     * The table's meta data; the rows are skipped but counted when no "records" is given.
     */
    public static DataTableMeta readMetaData(URI aUri) throws IOException {
        // The metadata's row count is the number of row arrays counted while skipping them.
        return read(aUri, false, null).getMetaData();
    }

    public static ColumnCachedDataTable read(URI aUri, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        return read(aUri, true, aListener);
    }

    private static ColumnCachedDataTable read(URI aUri, boolean aWithRows,
            @Nullable ILoadingProgressListener aListener) throws IOException {
        final Map<String, Object> attributes = new LinkedHashMap<>();
        // Starts as an empty array, so a file without "columns" yields a table with no columns.
        JsonNode columnNodes = MAPPER.createArrayNode();
        final List<JsonNode> rows = new ArrayList<>();
        long rowCount = 0;
        // The URI is opened as a URL stream, and the stream and the parser are both closed on
        // exit.
        try (InputStream in = aUri.toURL().openStream(); JsonParser p = MAPPER.createParser(in)) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Not a Dataset-JSON file: " + aUri);
            }
            // Walks only top-level fields. Each branch leaves the parser on the last token of its
            // value, so the next call lands on the next field name, or on END_OBJECT, which ends
            // the loop.
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                final String field = p.currentName();
                final JsonToken token = p.nextToken();
                if ("columns".equals(field)) {
                    columnNodes = p.readValueAsTree();
                } else if ("rows".equals(field) && token == JsonToken.START_ARRAY) {
                    // Rows must be arrays. The loop stops at the first token that is not
                    // START_ARRAY, normally the END_ARRAY that closes "rows".
                    while (p.nextToken() == JsonToken.START_ARRAY) {
                        if (aWithRows) {
                            rows.add(p.readValueAsTree());
                        } else {
                            // skipChildren moves past the row without building a node, so reading
                            // only metadata does not hold the rows in memory.
                            p.skipChildren();
                        }
                        rowCount++;
                    }
                } else if (token.isScalarValue()) {
                    final JsonNode value = p.readValueAsTree();
                    attributes.put(field, value.isNumber() ? value.numberValue()
                            : value.isBoolean() ? value.booleanValue() : value.asText());
                } else {
                    // Object and array attributes other than columns and rows are skipped and not
                    // kept.
                    p.skipChildren();
                }
            }
        }
        final List<DataTableColumnMeta> columns = new ArrayList<>();
        for (JsonNode c : columnNodes) {
            final Map<String, Object> cmeta = new LinkedHashMap<>();
            if (c.hasNonNull("itemOID")) {
                cmeta.put("itemOID", c.get("itemOID").asText());
            }
            // kept under its Define-XML name, as the define.xml generation reads it
            if (c.hasNonNull("keySequence")) {
                cmeta.put("KeySequence", c.get("keySequence").asText());
            }
            // The declared dataType is kept as the native type, and a column without one is
            // treated as string.
            final String dataType = c.path("dataType").asText("string");
            // index is the column's position in the columns array, which must match the cell
            // position in each row array.
            columns.add(DataTableColumnMeta.builder().name(c.path("name").asText()).label(text(c, "label"))
                    .index(columns.size()).type(typeOf(dataType)).length(c.path("length").asInt(0))
                    .nativeType(dataType).displayFormat(text(c, "displayFormat")).metaData(cmeta).build());
        }
        final String fileName = CDT.getAfterLast("/" + aUri.getPath(), '/');
        // A "name" attribute takes precedence over the name derived from the file name.
        final Object name = attributes.get("name");
        final DataTableMeta meta = DataTableMeta.builder()
                .name(name != null ? name.toString() : CDT.getBeforeLast(fileName, '.').toUpperCase(Locale.ROOT))
                .label((String) attributes.get("label")).tableURI(aUri)
                .columns(columns.toArray(DataTableColumnMeta[]::new)).rowCount(rowCount).metaData(attributes)
                .build();
        // Values are stored by column: one list per column, each presized to the row count.
        final List<List<IDataValue>> values = new ArrayList<>();
        columns.forEach(c -> values.add(new ArrayList<>(rows.size())));
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns.size(); c++) {
                // Cells are taken by position. A row shorter than the column list yields a null
                // node, which toValue turns into a missing value.
                values.get(c).add(toValue(rows.get(r).get(c), columns.get(c).getType()));
            }
            // For example, 2500 rows report at 1000, 2000 and 2500. The sub step is sent as 0 of
            // -1, meaning unknown.
            if (aListener != null && ((r + 1) % PROGRESS_STEP == 0 || r + 1 == rows.size())) {
                aListener.progressUpdate(new LoadingProgressEvent(LoadingProgressEvent.EventType.ROW_LOADED,
                        r + 1L, rows.size(), 0, -1));
            }
        }
        return ColumnCachedDataTable.of(meta, values);
    }

    private static @Nullable String text(JsonNode aNode, String aField) {
        return aNode.hasNonNull(aField) ? aNode.get(aField).asText() : null;
    }

    /**
     * Matches the declared type ignoring case. For example, "Decimal" maps to DOUBLE, while
     * anything unlisted, such as "date", stays STRING.
     */
    static DataValueType typeOf(String aDataType) {
        return switch (aDataType.toLowerCase(Locale.ROOT)) {
            case "integer" -> DataValueType.LONG;
            case "float", "double", "decimal" -> DataValueType.DOUBLE;
            case "boolean" -> DataValueType.BOOLEAN;
            default -> DataValueType.STRING;
        };
    }

    /**
     * Converts a JSON cell to the column's type: null or blank is missing, text that does not
     * convert is invalid.
     */
    static IDataValue toValue(@Nullable JsonNode aNode, DataValueType aType) {
        if (aNode == null || aNode.isNull()) {
            return new DataValue(aType, null);
        }
        // String columns keep the JSON text untrimmed, so the number 7 becomes "7". Blank text
        // stays blank, and DataValue still counts it as missing.
        if (aType == DataValueType.STRING) {
            return new DataValue(aType, aNode.asText());
        }
        // Trimmed only for non-string columns, so " " in a numeric or boolean column becomes
        // missing.
        final String text = aNode.asText().trim();
        if (text.isEmpty()) {
            return new DataValue(aType, null);
        }
        try {
            return switch (aType) {
                // A non-integral number or any text must be an exact whole number within long
                // range. "4" and 4.0 both give 4. "4.5" throws ArithmeticException and "x" throws
                // NumberFormatException, and both end as invalid.
                case LONG -> new DataValue(aType, aNode.isIntegralNumber() ? aNode.longValue()
                        : new java.math.BigDecimal(text).longValueExact());
                // A JSON number is taken as is, and text is parsed; for example, "2.50" gives 2.5.
                case DOUBLE -> new DataValue(aType, aNode.isNumber() ? aNode.doubleValue() : Double.parseDouble(text));
                default -> {
                    // A JSON boolean passes directly, while text passes only as true or false in
                    // any case; "x" or a number such as 1 becomes invalid.
                    if (!aNode.isBoolean() && !"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                        throw new NumberFormatException(text);
                    }
                    yield new DataValue(aType, Boolean.parseBoolean(text));
                }
            };
        } catch (ArithmeticException | NumberFormatException ex) {
            // A conversion failure does not stop the load; the cell becomes an invalid value of
            // its column type.
            return DataValue.invalid(aType);
        }
    }
}
