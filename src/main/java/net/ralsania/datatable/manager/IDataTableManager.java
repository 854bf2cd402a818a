package net.ralsania.datatable.manager;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * Opens libraries and tables and reads their records and formats.
 */
public interface IDataTableManager {

    /**
     * The library at the URI, or null when it is neither a folder nor a define.xml file.
     */
    @Nullable
    IDataTableLibraryRef getLibraryRef(URI aUri, @Nullable FileInfo aFormat,
            @Nullable ILoadingProgressListener aListener) throws IOException;

    Stream<? extends ILibraryMemberRef> getLibraryMembers(IDataTableLibraryRef aLibrary) throws IOException;

    /**
     * The library's metadata: its tables' columns with the study metadata laid over them.
     */
    @Nullable
    IMetadataLibrary getMetadataLibrary(IDataTableLibraryRef aLibrary) throws IOException;

    @Nullable
    IFormatCatalogRef getFormatCatalog(IDataTableLibraryRef aLibrary) throws IOException;

    /**
     * The format catalog as a table of FMTNAME, TYPE, START and LABEL.
     */
    IDataTableRef getDataTableRef(IFormatCatalogRef aCatalog) throws IOException;

    IDataTableRef getDataTableRef(ILibraryMemberRef aMember, @Nullable FileInfo aFormat,
            @Nullable ILoadingProgressListener aListener) throws IOException;

    DataTableMeta getMetaData(IDataTableRef aTable) throws IOException;

    IDataTablePage getRecords(IDataTableRef aTable, long aFirstRow, int aRowCount) throws IOException;

    /**
     * The settings of a CDISC CORE check of the library; none when the manager runs no CORE check.
     */
    default List<Property> getCoreCheckProperties(IDataTableLibraryRef aLibrary) throws IOException {
        return List.of();
    }

    default List<LabeledOption> getCoreCheckRuleOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues) throws IOException {
        return List.of();
    }

    default List<LabeledOption> getCoreCheckTableOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues) throws IOException {
        return List.of();
    }

    default ValidationReport runCoreCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aProperties,
            @Nullable ILoadingProgressListener aProgressListener) throws IOException {
        throw new IOException("CORE check is not supported by " + getClass().getSimpleName());
    }

    default boolean supportsDefineCheck(IDataTableLibraryRef aLibrary) {
        return false;
    }

    default ValidationReport runDefineCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aProperties)
            throws IOException {
        throw new IOException("Define-XML check is not supported by " + getClass().getSimpleName());
    }
}
