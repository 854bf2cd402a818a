package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.impl.formats.FormatCatalogProviderFactory;
import net.ralsania.datatable.impl.metadata.DataTableLibraryMetadataAdapter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.folder.FolderLibrary;
import net.ralsania.datatable.library.folder.FolderMember;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * The manager of local libraries: folders of tables on this machine. Opening the same URI twice
 * gives the same library.
 */
public class LocalDataTableManager implements IDataTableManager {

    private static final String DEFINE_XML_FILENAME = "define.xml";

    private final Map<URI, FolderLibrary> libraries = new LinkedHashMap<>();
    private final Map<IDataTableLibrary, ValidationReport> reports = new HashMap<>();
    private final FormatCatalogLoadSupport formatSupport = new FormatCatalogLoadSupport();
    private final LibraryLoadSupport librarySupport = new LibraryLoadSupport();
    private final DataTableLoadSupport tableSupport = new DataTableLoadSupport();
    private final TableOperationsSupport operations = new TableOperationsSupport(formatSupport);

    @Override
    public synchronized @Nullable IDataTableLibraryRef getLibraryRef(URI aUri, @Nullable FileInfo aFormat,
            @Nullable ILoadingProgressListener aListener) throws IOException {
        if (!"file".equalsIgnoreCase(aUri.getScheme())) {
            return null;
        }
        final Path path = Path.of(aUri);
        final boolean define = Files.isRegularFile(path)
                && path.getFileName().toString().equalsIgnoreCase(DEFINE_XML_FILENAME);
        if (!define && !Files.isDirectory(path)) {
            return null;
        }
        final Path folder = define ? path.toAbsolutePath().getParent() : path;
        final FolderLibrary library = libraries.computeIfAbsent(path.toUri(), uri -> {
            final FolderLibrary lib = new FolderLibrary(folder, uri);
            lib.setFormatCatalog(formatSupport.loadFormatCatalogForFolder(folder.toFile()));
            return lib;
        });
        return new LocalDataTableLibraryRef(this, library, null);
    }

    /**
     * The loaded columns of each member with the define.xml overlay laid over them.
     */
    @Override
    public IMetadataLibrary getMetadataLibrary(IDataTableLibraryRef aLibrary) throws IOException {
        final IDataTableLibrary library = asLocalRef(aLibrary).getLibrary();
        final IMetadataLibrary overlay = librarySupport.getMetadataLibrary(library);
        final String name = overlay != null && overlay.getName() != null ? overlay.getName() : library.getName();
        return new DataTableLibraryMetadataAdapter(name, overlay,
                LibraryColumnMetadataBuilder.build(library, librarySupport, tableSupport));
    }

    @Override
    public Stream<LocalLibraryMemberRef> getLibraryMembers(IDataTableLibraryRef aLibrary) throws IOException {
        final IDataTableLibrary library = asLocalRef(aLibrary).getLibrary();
        final ValidationReport report = getLibraryReport(library);
        return librarySupport.getLibraryMembers(library).map(m -> new LocalLibraryMemberRef(this, m,
                report != null && report.getMembers().stream().anyMatch(
                        r -> r.getDomain().equalsIgnoreCase(m.getName()) && !r.getFindings().isEmpty())));
    }

    /**
     * Keeps the report of the library's last check; its members are then flagged with findings.
     */
    protected synchronized void attachLibraryReport(IDataTableLibrary aLibrary, ValidationReport aReport) {
        reports.put(aLibrary, aReport);
    }

    private synchronized @Nullable ValidationReport getLibraryReport(IDataTableLibrary aLibrary) {
        return reports.get(aLibrary);
    }

    @Override
    public LocalFormatCatalogRef getFormatCatalog(IDataTableLibraryRef aLibrary) throws IOException {
        return new LocalFormatCatalogRef(this, formatSupport.getFormatCatalog(asLocalRef(aLibrary).getLibrary(), null));
    }

    public Stream<IFormatRef> getFormats(IFormatCatalogRef aCatalog) {
        return formatSupport.getFormats(((LocalFormatCatalogRef) aCatalog).getCatalog())
                .map(f -> new LocalFormatRef(this, f));
    }

    @Override
    public LocalDataTableRef getDataTableRef(IFormatCatalogRef aCatalog) {
        return new LocalDataTableRef(this,
                FormatCatalogProviderFactory.toDataTable(((LocalFormatCatalogRef) aCatalog).getCatalog()));
    }

    /**
     * The member's table with its library's format catalog.
     */
    @Override
    public LocalDataTableRef getDataTableRef(ILibraryMemberRef aMember, @Nullable FileInfo aFormat,
            @Nullable ILoadingProgressListener aListener) throws IOException {
        final FolderMember member = (FolderMember) ((LocalLibraryMemberRef) aMember).getMember();
        final IDataTable table = tableSupport.getDataTable(member.getUri(), aFormat, aListener);
        return new LocalDataTableRef(this,
                formatSupport.applyFormatCatalog(table, member.getLibrary().getFormatCatalog()));
    }

    /**
     * The table at the URI with the value formats found beside it.
     */
    public IDataTable getDataTable(URI aUri, @Nullable FileInfo aFormat, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        final IDataTable table = tableSupport.getDataTable(aUri, aFormat, aListener);
        return formatSupport.applyFormatCatalog(table, formatSupport.loadFormatCatalogForTable(aUri, aListener));
    }

    @Override
    public DataTableMeta getMetaData(IDataTableRef aTable) {
        return aTable.getMetaData();
    }

    /**
     * The rows from the first row on, cut at the table's end.
     */
    @Override
    public IDataTablePage getRecords(IDataTableRef aTable, long aFirstRow, int aRowCount) {
        final IDataTable table = aTable.getTable();
        final long available = Math.max(0L, table.getRowCount() - aFirstRow);
        return new LocalDataTablePage(table, aFirstRow, (int) Math.min(aRowCount, available),
                IntStream.range(0, table.getMetaData().getColumnCount()).toArray());
    }

    /**
     * The table's rows that the condition keeps, sorted by the order; on such a result, again
     * from its base table.
     */
    public LocalDataTableRef updateDataTable(IDataTableRef aTable, @Nullable ICondition aCondition,
            @Nullable DataTableOrder aOrder) {
        return new LocalDataTableRef(this, operations.updateDataTable(aTable.getTable(), aCondition, aOrder));
    }

    /**
     * The base table with the key columns (all but the by columns when none are given) of the
     * first key row whose by values match.
     */
    public LocalDataTableRef mergeKeyTable(IDataTableRef aBase, IDataTableRef aKey, String[] aByColumns,
            String @Nullable [] aKeyColumns) {
        return new LocalDataTableRef(this,
                operations.mergeKeyTable(aBase.getTable(), aKey.getTable(), aByColumns, aKeyColumns));
    }

    /**
     * The row pairs of two tables (by the key columns, else by position) with their status and
     * differing columns.
     */
    public LocalDataTableRef compareTables(IDataTableRef aBase, IDataTableRef aCompare, String @Nullable [] aByColumns,
            double aNumericTolerance) {
        return new LocalDataTableRef(this,
                operations.compareTables(aBase.getTable(), aCompare.getTable(), aByColumns, aNumericTolerance));
    }

    /**
     * One row per by group, one column per transpose key value.
     */
    public LocalDataTableRef transposeDataTable(IDataTableRef aTable, String @Nullable [] aByColumns,
            String aTransposeKeyColumn, @Nullable String aLabelColumn, String aPrimaryValueColumn,
            String @Nullable [] aSecondaryValueColumns) throws IOException {
        return new LocalDataTableRef(this, operations.transposeDataTable(aTable.getTable(), aByColumns,
                aTransposeKeyColumn, aLabelColumn, aPrimaryValueColumn, aSecondaryValueColumns));
    }

    public LocalDataTableRef frequencyTable(IDataTableRef aTable, String @Nullable [] aByColumns,
            String... aColumns) {
        return new LocalDataTableRef(this, operations.frequencyTable(aTable.getTable(), aByColumns, aColumns));
    }

    public LocalDataTableRef descriptiveTable(IDataTableRef aTable, String @Nullable [] aByColumns,
            String... aColumns) {
        return new LocalDataTableRef(this, operations.descriptiveTable(aTable.getTable(), aByColumns, aColumns));
    }

    /**
     * The domain table with one column per QNAM of its SUPP-- table (found beside it).
     */
    public LocalDataTableRef mergeSupplementalVariables(IDataTableRef aTable) throws IOException {
        return new LocalDataTableRef(this, operations.mergeSupplementalVariables(aTable.getTable(), this));
    }

    /**
     * The DM table with one column per QNAM of SUPPDM (found beside it).
     */
    public LocalDataTableRef mergeSupplementalDmVariables(IDataTableRef aTable) throws IOException {
        return new LocalDataTableRef(this, operations.mergeSupplementalDmVariables(aTable.getTable(), this));
    }

    /**
     * The domain table with the columns of the records RELREC relates to its rows, restricted to
     * the relationships of the spec when it names any.
     */
    public LocalDataTableRef mergeRelrecRelationships(IDataTableRef aTable, RelrecMergeSpec aSpec)
            throws IOException {
        return new LocalDataTableRef(this, operations.mergeRelrecRelationships(aTable.getTable(), this, aSpec));
    }

    protected synchronized Stream<IDataTableLibrary> streamOpenLibraries() {
        return List.<IDataTableLibrary>copyOf(libraries.values()).stream();
    }

    protected LocalDataTableLibraryRef asLocalRef(IDataTableLibraryRef aLibrary) {
        if (aLibrary instanceof LocalDataTableLibraryRef ref && ref.getManager() == this) {
            return ref;
        }
        throw new IllegalArgumentException("Not a library of this manager: " + aLibrary);
    }
}
