/*
 * Builds stacked format catalogs for a data table or a folder by probing candidate sources in a
 * fixed order: SAS catalog files, then files named formats.* only when no catalog loaded, then a
 * define.xml, and finally the root catalog, which is added last in every case. Each candidate is
 * opened through the URI-based getFormatCatalog, and any failure is logged and skipped rather than
 * thrown. File-scheme table URIs are sent to the folder scan, while other URIs can't be listed and
 * are probed by fixed relative names. applyFormatCatalog attaches a chosen catalog to a table.
 */
package net.ralsania.datatable.manager.local;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.impl.FormattedDataTable;
import net.ralsania.datatable.impl.formats.FormatCatalogProviderFactory;
import net.ralsania.datatable.impl.formats.RootFormatCatalog;
import net.ralsania.datatable.impl.formats.StackedFormatCatalog;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.provider.ILoadingProgressListener;

import org.jspecify.annotations.Nullable;

class FormatCatalogLoadSupport {

    private static final System.Logger LOGGER = System.getLogger(FormatCatalogLoadSupport.class.getName());

    private static final String FORMATS_PREFIX = "formats.";
    private static final String DEFINE_XML_FILENAME = "define.xml";

    IFormatCatalog getFormatCatalog(URI aUri, @Nullable ILoadingProgressListener aProgressListener)
            throws IOException {
        // The provider result is cast to IFormatCatalog, and a null result becomes an IOException,
        // so each caller's catch block handles an unreadable source like any other load failure.
        final IFormatCatalog fc = (IFormatCatalog) FormatCatalogProviderFactory.getInstance().provide(aUri, null);
        if (fc == null) {
            throw new IOException("Can not open %s as format catalog!".formatted(aUri));
        }
        return fc;
    }

    IFormatCatalog getFormatCatalog(IDataTableLibrary aLibrary, @Nullable ILoadingProgressListener aProgressListener)
            throws IOException {
        // A library without its own catalog gets the shared root catalog instead.
        final IFormatCatalog cat = aLibrary.getFormatCatalog();
        return cat != null ? cat : RootFormatCatalog.getInstance();
    }

    Stream<IDataFormat> getFormats(IFormatCatalog aCatalog) {
        return aCatalog.getFormats().stream();
    }

    IDataTable applyFormatCatalog(IDataTable aTable, @Nullable IFormatCatalog aCatalog) {
        if (aCatalog == null) {
            return aTable;
        }
        // The identity check avoids re-wrapping or resetting a table that already carries this
        // exact catalog, and a null catalog leaves the table as it is.
        if (aTable.getFormatCatalog() == aCatalog) {
            return aTable;
        }
        // Tables derived from AbstractDataTable are changed in place and the same instance is
        // returned. Any other table is wrapped in a FormattedDataTable, so callers must use the
        // returned table.
        if (aTable instanceof AbstractDataTable adt) {
            adt.setFormatCatalog(aCatalog);
            return aTable;
        }
        return new FormattedDataTable(aTable, aCatalog);
    }

    IFormatCatalog loadFormatCatalogForTable(URI aTableUri, @Nullable ILoadingProgressListener aProgressListener) {
        // For file-scheme URIs the whole parent folder is scanned, so every catalog there is
        // considered whatever the table's own name or type. Any failure, including a URI that
        // doesn't resolve to a file, yields the root catalog alone.
        if ("file".equalsIgnoreCase(aTableUri.getScheme())) {
            try {
                final File asFile = Objects.requireNonNull(URIHelper.asFile(aTableUri),
                        "file-scheme URI must resolve to a file");
                return loadFormatCatalogForFolder(asFile.getParentFile());
            } catch (Exception ex) {
                LOGGER.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
                return RootFormatCatalog.getInstance();
            }
        }

        // Non-file URIs can't be listed, so candidates are probed by fixed names resolved against
        // the table URI; for example, the path /data/adsl.sas7bdat resolves formats.sas7bcat to
        // /data/formats.sas7bcat.
        final StackedFormatCatalog sfc = new StackedFormatCatalog();

        final String path = aTableUri.getPath();

        // This suffix check is case-sensitive, unlike the lowercased checks in the File overload,
        // so a path ending in .SAS7BDAT skips the catalog probe.
        if (path.endsWith(".sas7bdat")) {
            final URI fcu = aTableUri.resolve("formats.sas7bcat");
            try {
                final IFormatCatalog cat = getFormatCatalog(fcu, aProgressListener);
                LOGGER.log(System.Logger.Level.DEBUG, "Loaded format catalog from URI: \"{0}\"", fcu);
                sfc.addCatalog(cat);
            } catch (Exception ex) {
                final String msg = MessageFormat.format(
                        "Can''t load \"{0}\" as format catalog. Message was: {1}", fcu, ex.getMessage());
                LOGGER.log(System.Logger.Level.DEBUG, msg, ex);
            }
        }

        // no catalog found: fall back to a format table with the table's extension
        if (sfc.getCatalogCount() == 0) {
            // Example: the path /data/adsl.xpt gives the name adsl.xpt and the extension xpt, so
            // formats.xpt next to the table is tried; a blank or null extension skips this probe.
            final String name = CDT.getAfterLast(path, '/');
            final String ext = CDT.getAfterLast(name, '.');
            if (!CDT.isBlankOrNull(ext)) {
                final URI ftu = aTableUri.resolve(FORMATS_PREFIX + ext);
                try {
                    final IFormatCatalog cat = getFormatCatalog(ftu, aProgressListener);
                    LOGGER.log(System.Logger.Level.DEBUG, "Loaded format table from URI: \"{0}\"", ftu);
                    sfc.addCatalog(cat);
                } catch (Exception ex) {
                    final String msg = MessageFormat.format(
                            "Can''t load \"{0}\" as format table. Message was: {1}", ftu, ex.getMessage());
                    LOGGER.log(System.Logger.Level.DEBUG, msg, ex);
                }
            }
        }

        // define.xml is probed whether or not an earlier source loaded, so it is stacked after any
        // catalog or format table.
        final URI define = aTableUri.resolve(DEFINE_XML_FILENAME);
        try {
            final IFormatCatalog cat = getFormatCatalog(define, aProgressListener);
            LOGGER.log(System.Logger.Level.DEBUG, "Loaded define.xml from URI: \"{0}\"", define);
            sfc.addCatalog(cat);
        } catch (Exception ex) {
            final String msg = MessageFormat.format(
                    "Can''t load \"{0}\" as define.xml. Message was: {1}", define, ex.getMessage());
            LOGGER.log(System.Logger.Level.DEBUG, msg, ex);
        }

        // The root catalog goes last in the stack, after every source found next to the table.
        sfc.addCatalog(RootFormatCatalog.getInstance());

        return sfc;
    }

    IFormatCatalog loadFormatCatalogForTable(File aTableFile, @Nullable ILoadingProgressListener aProgressListener) {
        final StackedFormatCatalog sfc = new StackedFormatCatalog();
        // Lowercasing the name makes the suffix test match regardless of case.
        final String tblName = aTableFile.getName().toLowerCase(Locale.ROOT);
        final File dir = aTableFile.getParentFile();

        if (tblName.endsWith(".sas7bdat")) {
            // listFiles returns null when the directory can't be read, and the empty-or-null check
            // covers both that case and a folder with no catalogs.
            final File[] catalogs = dir.listFiles((file, name)
                    -> name.toLowerCase(Locale.ROOT).endsWith(".sas7bcat"));
            if (!CDT.isEmptyOrNull(catalogs)) {
                for (File fcf : catalogs) {
                    try {
                        sfc.addCatalog(getFormatCatalog(fcf.toURI(), aProgressListener));
                    } catch (Exception ex) {
                        LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
                    }
                }
            }
        }

        // Format tables are used only when no catalog loaded, which includes every table that
        // isn't a .sas7bdat file. Because this is a prefix match on formats., a formats.sas7bcat
        // that failed to load as a catalog is offered again here.
        if (sfc.getCatalogCount() == 0) {
            final File[] tables = dir.listFiles((file, name)
                    -> name.toLowerCase(Locale.ROOT).startsWith(FORMATS_PREFIX));
            if (!CDT.isEmptyOrNull(tables)) {
                for (File ftf : tables) {
                    try {
                        sfc.addCatalog(getFormatCatalog(ftf.toURI(), aProgressListener));
                    } catch (Exception ex) {
                        LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
                    }
                }
            }
        }
        // Unlike the URI overload, define.xml is attempted only when it exists as a regular file.
        final File define = new File(dir, DEFINE_XML_FILENAME);
        if (define.isFile()) {
            try {
                sfc.addCatalog(getFormatCatalog(define.toURI(), aProgressListener));
            } catch (Exception ex) {
                LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
            }
        }
        sfc.addCatalog(RootFormatCatalog.getInstance());

        return sfc;
    }

    /**
     * Follows the same order as the File overload, but catalog files are scanned whatever tables
     * the folder holds, and no progress listener is passed. Catalog load failures are logged at
     * WARNING, while format table and define.xml failures stay at DEBUG.
     */
    IFormatCatalog loadFormatCatalogForFolder(File aFolder) {
        final StackedFormatCatalog sfc = new StackedFormatCatalog();

        final File[] catalogs = aFolder.listFiles((file, name)
                -> name.toLowerCase(Locale.ROOT).endsWith(".sas7bcat"));
        if (!CDT.isEmptyOrNull(catalogs)) {
            for (File fcf : catalogs) {
                LOGGER.log(System.Logger.Level.TRACE, "Found format catalog file: \"{0}\".", fcf.getAbsolutePath());
                try {
                    final IFormatCatalog cat = getFormatCatalog(fcf.toURI(), null);
                    sfc.addCatalog(cat);
                } catch (Exception ex) {
                    final String msg = MessageFormat.format(
                            "Can''t load \"{0}\" as format catalog. Message was: {1}",
                            fcf.getAbsolutePath(), ex.getMessage());
                    LOGGER.log(System.Logger.Level.WARNING, msg, ex);
                }
            }
        }

        // format tables are only used when no catalog could be loaded
        if (sfc.getCatalogCount() == 0) {
            final File[] tables = aFolder.listFiles((file, name)
                    -> name.toLowerCase(Locale.ROOT).startsWith(FORMATS_PREFIX));
            if (!CDT.isEmptyOrNull(tables)) {
                for (File ftf : tables) {
                    LOGGER.log(System.Logger.Level.TRACE, "Found format table file: \"{0}\".", ftf.getAbsolutePath());
                    try {
                        final IFormatCatalog cat = getFormatCatalog(ftf.toURI(), null);
                        sfc.addCatalog(cat);
                    } catch (Exception ex) {
                        final String msg = MessageFormat.format(
                                "Can''t load \"{0}\" as format table. Message was: {1}",
                                ftf.getAbsolutePath(), ex.getMessage());
                        LOGGER.log(System.Logger.Level.DEBUG, msg, ex);
                    }
                }
            }
        }

        final File define = new File(aFolder, DEFINE_XML_FILENAME);
        if (define.isFile()) {
            LOGGER.log(System.Logger.Level.TRACE, "Found define.xml file: \"{0}\".", define.getAbsolutePath());
            try {
                final IFormatCatalog cat = getFormatCatalog(define.toURI(), null);
                sfc.addCatalog(cat);
            } catch (Exception ex) {
                final String msg = MessageFormat.format(
                        "Can''t load \"{0}\" as define.xml file. Message was: {1}",
                        define.getAbsolutePath(), ex.getMessage());
                LOGGER.log(System.Logger.Level.DEBUG, msg, ex);
            }
        }
        sfc.addCatalog(RootFormatCatalog.getInstance());

        return sfc;
    }
}
