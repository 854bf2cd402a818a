package net.ralsania.datatable.manager;

import java.io.IOException;
import java.net.URI;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.provider.ILoadingProgressListener;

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
}
