/*
 * Binds the kernel32 directory-search functions through jnr-ffi. FindFirstFileW returns a search
 * handle, FindNextFileW refills the same direct buffer with one entry per call, and FindClose
 * releases the handle.
 */
package net.ralsania.datatable.manager.local.filesystem.jnr;

import java.nio.ByteBuffer;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Pointer;
import jnr.ffi.annotations.Direct;
import jnr.ffi.annotations.In;

public interface Kernel32 {
    long INVALID_HANDLE_VALUE = -1L;
    int ERROR_NO_MORE_FILES = 18;

    static Kernel32 load() {
        return LibraryLoader.create(Kernel32.class).load("kernel32");
    }

    /**
     * Both a null pointer and the all-ones address (-1) count as a failed search handle.
     */
    static boolean isInvalidHandle(Pointer aHandle) {
        return aHandle == null || aHandle.address() == INVALID_HANDLE_VALUE;
    }

    Pointer FindFirstFileW(@In byte[] aFileName, @Direct ByteBuffer aFindData);

    boolean FindNextFileW(@In Pointer aHandle, @Direct ByteBuffer aFindData);

    boolean FindClose(@In Pointer aHandle);

    int GetLastError();
}
