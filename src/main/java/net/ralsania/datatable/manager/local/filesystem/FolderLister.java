/*
 * Returns the regular, not hidden files directly inside a folder, and picks how to list them from
 * the os.name system property. On Windows it walks the folder with the Kernel32 find functions
 * through JNR, reusing one Win32FindData buffer that each find call fills. Elsewhere it streams
 * Files.list and filters each entry. Subfolders are left out either way, and each returned path is
 * the folder resolved against a file name.
 */
package net.ralsania.datatable.manager.local.filesystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import jnr.ffi.Pointer;

import net.ralsania.datatable.manager.local.filesystem.jnr.Kernel32;
import net.ralsania.datatable.manager.local.filesystem.jnr.Win32FindData;

/**
 * Lists the regular, not hidden files of a folder: natively through Kernel32 on Windows, through
 * {@link Files#list(Path)} elsewhere.
 */
public final class FolderLister {

    private FolderLister() {
    }

    public static List<Path> list(Path aFolder) throws IOException {
        // A missing os.name counts as not Windows, since the default "" never starts with it.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            return listWindows(aFolder);
        }
        // The stream holds an open directory handle, so try-with-resources closes it, and toList
        // collects the entries before that happens.
        try (Stream<Path> files = Files.list(aFolder)) {
            return files.filter(Files::isRegularFile).filter(p -> !isHidden(p)).toList();
        }
    }

    private static boolean isHidden(Path aFile) {
        try {
            // Files.isHidden is called inside a stream filter, where checked exceptions are not
            // allowed. Its IOException therefore leaves list wrapped as an UncheckedIOException.
            return Files.isHidden(aFile);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * FindFirstFileW on {@code folder\*}, then FindNextFileW until ERROR_NO_MORE_FILES; skips
     * directories, reparse points and hidden files.
     */
    static List<Path> listWindows(Path aFolder) throws IOException {
        final Kernel32 kernel32 = Kernel32.load();
        final Win32FindData data = new Win32FindData();
        // The pattern folder\* matches every entry, including . and .., which the directory check
        // then drops. The first entry is already in data's buffer when this call returns.
        final Pointer handle = kernel32.FindFirstFileW(Win32FindData.toWideString(aFolder + "\\*"), data.getBuffer());
        if (Kernel32.isInvalidHandle(handle)) {
            throw new IOException("Can not list folder %s, error %d".formatted(aFolder, kernel32.GetLastError()));
        }
        final List<Path> files = new ArrayList<>();
        try {
            // A do-while, because FindFirstFileW has already delivered one entry that must be
            // checked before any FindNextFileW call.
            do {
                if (!data.isDirectory() && !data.isReparsePoint() && !data.isHidden()) {
                    files.add(aFolder.resolve(data.getFileName()));
                }
            } while (kernel32.FindNextFileW(handle, data.getBuffer()));
            // When FindNextFileW returns false, the walk ended normally only if the last error is
            // ERROR_NO_MORE_FILES. Any other code means it stopped early, and the partial list is
            // dropped.
            final int error = kernel32.GetLastError();
            if (error != Kernel32.ERROR_NO_MORE_FILES) {
                throw new IOException("Can not list folder %s, error %d".formatted(aFolder, error));
            }
        } finally {
            // Runs on success and on error, so the find handle opened by FindFirstFileW is always
            // released.
            kernel32.FindClose(handle);
        }
        return files;
    }
}
