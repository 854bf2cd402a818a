/*
 * Turns a file into a format catalog. provide chooses the reader by file name: a define.xml is
 * parsed through DefineXmlMetadata, and a formats.* table is loaded through
 * DataTableProviderFactory, with its rows folded into one value map per format name. toDataTable
 * goes the other way and flattens a catalog's value formats into a four-column string table. A
 * catalog written out this way and read back by readFormatTable keeps its names, including the "$"
 * of character formats.
 */
package net.ralsania.datatable.impl.formats;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.metadata.DefineXmlMetadata;
import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.values.DataValue;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads format catalogs: the CodeLists of a define.xml, and format tables named formats.* in the
 * CNTLOUT layout (FMTNAME, START, LABEL).
 */
public final class FormatCatalogProviderFactory {

    private static final String FMTNAME = "FMTNAME";
    private static final String TYPE = "TYPE";
    private static final String START = "START";
    private static final String LABEL = "LABEL";
    private static final FormatCatalogProviderFactory INSTANCE = new FormatCatalogProviderFactory();

    private FormatCatalogProviderFactory() {
    }

    public static FormatCatalogProviderFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The catalog of the file, or null when no provider accepts it.
     */
    public @Nullable Object provide(URI aUri, @Nullable ILoadingProgressListener aListener) throws IOException {
        // Prefixing "/" gives the path a slash to split on even when it has none. Lowercasing lets
        // DEFINE.XML or Formats.* match.
        final String fileName = CDT.getAfterLast("/" + aUri.getPath(), '/').toLowerCase(Locale.ROOT);
        final FileInfo format = DataTableProviderFactory.getFactory().getFileInfo(fileName);
        // define.xml is tested first and needs no known extension; only the formats.* branch uses
        // the FileInfo.
        if (fileName.equals("define.xml")) {
            // Path.of needs a URI whose scheme has an installed file system, such as file.
            return new FormatCatalog(aUri, DefineXmlMetadata.read(Path.of(aUri)).getFormats());
        }
        if (fileName.startsWith("formats.") && format != null) {
            return readFormatTable(DataTableProviderFactory.getFactory().provide(aUri, format, aListener));
        }
        return null;
    }

    /**
     * A character format (TYPE C, or no TYPE) is named with a leading "$", as SAS names them.
     */
    private static FormatCatalog readFormatTable(IDataTable aTable) {
        // Without a TYPE column every format counts as character.
        final boolean typed = aTable.getMetaData().containsColumn(TYPE);
        final Map<String, Map<String, String>> maps = new LinkedHashMap<>();
        for (long r = 0; r < aTable.getRowCount(); r++) {
            final String name = aTable.getDataValue(r, FMTNAME).getValueAsString().trim();
            final IDataValue type = typed ? aTable.getDataValue(r, TYPE) : null;
            // startsWith("C") is case-sensitive and untrimmed, so "C" and "CHAR" make a character
            // format while "c" and " C" do not.
            final boolean character = type == null || type.isMissingOrInvalid() || type.getValueAsString().startsWith("C");
            // Rows are grouped by the final name in first-seen order. FMTNAME "SEX" with TYPE "C"
            // goes to "$SEX", and with TYPE "N" to "SEX", so the two stay apart. START is trimmed
            // but LABEL is kept as is. A repeated START within a format takes the later LABEL in
            // the first one's position.
            maps.computeIfAbsent(character && !name.startsWith("$") ? "$" + name : name,
                    k -> new LinkedHashMap<>()).put(aTable.getDataValue(r, START).getValueAsString().trim(),
                    aTable.getDataValue(r, LABEL).getValueAsString());
        }
        final List<ValueFormat> formats = new ArrayList<>();
        // The second ValueFormat argument is left null here.
        maps.forEach((name, map) -> formats.add(new ValueFormat(name, null, map)));
        return new FormatCatalog(aTable.getMetaData().getTableURI(), formats);
    }

    /**
     * The catalog as a format table: FMTNAME (without "$"), TYPE (C for a "$" name, else N),
     * START and LABEL, one row per mapping.
     */
    public static IDataTable toDataTable(IFormatCatalog aCatalog) {
        // The four lists grow together, one entry each per mapping, so they always have equal
        // length and column 0's size is the row count.
        final List<List<IDataValue>> columns = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>());
        for (IDataFormat format : aCatalog.getFormats()) {
            // Formats that are not a ValueFormat are left out of the table.
            if (format instanceof ValueFormat vf) {
                final String name = vf.getName();
                vf.getValueMap().forEach((start, label) -> {
                    columns.get(0).add(new DataValue(DataValueType.STRING, name.startsWith("$") ? name.substring(1) : name));
                    columns.get(1).add(new DataValue(DataValueType.STRING, name.startsWith("$") ? "C" : "N"));
                    columns.get(2).add(new DataValue(DataValueType.STRING, start));
                    columns.get(3).add(new DataValue(DataValueType.STRING, label));
                });
            }
        }
        final String[] names = { FMTNAME, TYPE, START, LABEL };
        final DataTableColumnMeta[] metas = new DataTableColumnMeta[names.length];
        for (int i = 0; i < names.length; i++) {
            // Only name and index are set. Every value is a STRING, whatever the type of its
            // START.
            metas[i] = DataTableColumnMeta.builder().name(names[i]).index(i).build();
        }
        return ColumnCachedDataTable.of(DataTableMeta.builder().name("FORMATS").tableURI(aCatalog.getUri())
                .columns(metas).rowCount(columns.get(0).size()).build(), columns);
    }
}
