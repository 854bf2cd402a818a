/*
 * Reads the contents of a folder library for the local manager. It lists the member table files
 * and finds the define.xml that supplies the study metadata. Both methods cast the given library
 * to FolderLibrary, so any other library type fails with a ClassCastException.
 */
package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import net.ralsania.datatable.impl.metadata.DefineXmlMetadata;
import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.folder.FolderLibrary;
import net.ralsania.datatable.library.folder.FolderMember;
import net.ralsania.datatable.manager.local.filesystem.FolderLister;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

class LibraryLoadSupport {

    /**
     * Files whose lower-cased name starts with this prefix are format tables, so they are never
     * listed as members.
     */
    private static final String FORMATS_PREFIX = "formats.";
    /**
     * Compared with the lower-cased file name when filtering, so DEFINE.XML is left out as well;
     * it is also the file looked for in a folder library.
     */
    private static final String DEFINE_XML_FILENAME = "define.xml";

    /**
     * The folder's files that a provider reads, sorted by name, leaving out format tables and
     * define.xml.
     */
    Stream<? extends ILibraryMember> getLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
        final FolderLibrary library = (FolderLibrary) aLibrary;
        // Sorting on the lower-cased name makes the order ignore case, for example ae.xpt, DM.xpt,
        // lb.xpt.
        return FolderLister.list(library.getFolder()).stream().filter(LibraryLoadSupport::isMemberFile)
                .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                .map(p -> new FolderMember(library, p));
    }

    /**
     * The library's define.xml read: the file it was opened from, else define.xml in its folder;
     * null when there is none.
     */
    @Nullable
    IMetadataLibrary getMetadataLibrary(IDataTableLibrary aLibrary) throws IOException {
        final FolderLibrary library = (FolderLibrary) aLibrary;
        final Path opened = Path.of(library.getUri());
        // A regular file at the URI is the define.xml the library was opened from; for a folder
        // URI, the folder's own define.xml is tried.
        final Path define = Files.isRegularFile(opened) ? opened : library.getFolder().resolve(DEFINE_XML_FILENAME);
        // Nothing is read when that file is absent, so a folder without a define.xml gives null
        // rather than an error.
        return Files.isRegularFile(define) ? DefineXmlMetadata.read(define) : null;
    }

    private static boolean isMemberFile(Path aFile) {
        final String name = aFile.getFileName().toString().toLowerCase(Locale.ROOT);
        // A file is a member only when the provider factory returns file info for its name, so
        // unreadable files are skipped.
        return !name.startsWith(FORMATS_PREFIX) && !name.equals(DEFINE_XML_FILENAME)
                && DataTableProviderFactory.getFactory().getFileInfo(name) != null;
    }
}
