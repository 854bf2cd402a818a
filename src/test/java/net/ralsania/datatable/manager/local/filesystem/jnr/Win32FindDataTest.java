/*
 * Fills a Win32FindData buffer at the offsets of the Windows WIN32_FIND_DATAW layout and checks
 * what its getters decode from it.
 */
package net.ralsania.datatable.manager.local.filesystem.jnr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class Win32FindDataTest {

    @Test
    void decodesBufferAsWindowsFillsIt() {
        final Win32FindData data = new Win32FindData();
        final ByteBuffer b = data.getBuffer();
        // A further attribute bit besides hidden must not be read as directory or reparse point.
        b.putInt(0, Win32FindData.FILE_ATTRIBUTE_HIDDEN | 0x20);
        // 2021-01-01T00:00:00Z as FILETIME ticks
        final long ticks = 116_444_736_000_000_000L + Instant.parse("2021-01-01T00:00:00Z").getEpochSecond() * 10_000_000L;
        // The last-write FILETIME is split into its low half at offset 20 and its high half at
        // offset 24.
        b.putInt(20, (int) ticks).putInt(24, (int) (ticks >>> 32));
        // A high word of 1 and a low word of -1, read unsigned, give 2^32 + 0xFFFFFFFF.
        b.putInt(28, 1).putInt(32, -1);
        final byte[] name = Win32FindData.toWideString("ä.json");
        b.put(44, name, 0, name.length);
        assertEquals("ä.json", data.getFileName());
        assertEquals((1L << 32) + 0xFFFF_FFFFL, data.getFileSize());
        assertEquals(Instant.parse("2021-01-01T00:00:00Z"), data.getLastWriteTime().toInstant());
        // Creation ticks left at zero decode to the Unix epoch.
        assertEquals(Instant.EPOCH, data.getCreationTime().toInstant());
        assertTrue(data.isHidden());
        assertFalse(data.isDirectory());
        assertFalse(data.isReparsePoint());
    }
}
