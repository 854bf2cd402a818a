/*
 * Wraps a little-endian direct buffer holding the WIN32_FIND_DATAW record that the kernel32 find
 * calls fill in, and reads fields at fixed byte offsets. Size and times are rebuilt from two
 * 32-bit halves, and the name is decoded from a null-terminated UTF-16LE array.
 */
package net.ralsania.datatable.manager.local.filesystem.jnr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

public class Win32FindData {
    public static final int STRUCT_SIZE = 592;
    public static final int FILE_ATTRIBUTE_DIRECTORY = 0x10;
    public static final int FILE_ATTRIBUTE_REPARSE_POINT = 0x400;
    public static final int FILE_ATTRIBUTE_HIDDEN = 0x2;
    /**
     * Count of 100-nanosecond ticks between the FILETIME epoch, 1601, and the Unix epoch, 1970.
     */
    private static final long WINDOWS_EPOCH_OFFSET = 116_444_736_000_000_000L;
    private static final int MAX_PATH = 260;
    private static final int OFF_FILE_ATTRIBUTES = 0;
    private static final int OFF_CREATION_TIME   = 4;
    private static final int OFF_LAST_ACCESS_TIME = 12;
    private static final int OFF_LAST_WRITE_TIME  = 20;
    private static final int OFF_FILE_SIZE_HIGH = 28;
    private static final int OFF_FILE_SIZE_LOW  = 32;
    private static final int OFF_FILENAME = 44;
    private final ByteBuffer buffer;

    public Win32FindData() {
        buffer = ByteBuffer.allocateDirect(STRUCT_SIZE);
        // Native code writes the fields little-endian, so every getInt here must read in that
        // order; the default big-endian order would scramble each value.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getFileAttributes() {
        return buffer.getInt(OFF_FILE_ATTRIBUTES);
    }

    public boolean isDirectory() {
        return (getFileAttributes() & FILE_ATTRIBUTE_DIRECTORY) != 0;
    }

    public boolean isReparsePoint() {
        return (getFileAttributes() & FILE_ATTRIBUTE_REPARSE_POINT) != 0;
    }

    public boolean isHidden() {
        return (getFileAttributes() & FILE_ATTRIBUTE_HIDDEN) != 0;
    }

    public long getFileSize() {
        long high = buffer.getInt(OFF_FILE_SIZE_HIGH) & 0xFFFFFFFFL;
        long low  = buffer.getInt(OFF_FILE_SIZE_LOW)  & 0xFFFFFFFFL;
        // A high word of 1 and a low word of 0 give 4,294,967,296 bytes. Masking first stops a low
        // word such as 0x80000000 from sign-extending into the high bits.
        return (high << 32) | low;
    }

    public FileTime getCreationTime() {   return readFileTime(OFF_CREATION_TIME);    }

    public FileTime getLastAccessTime(){  return readFileTime(OFF_LAST_ACCESS_TIME); }

    public FileTime getLastWriteTime() {  return readFileTime(OFF_LAST_WRITE_TIME);  }

    public String getFileName() {
        byte[] buf = new byte[MAX_PATH * 2];   // UTF-16LE: 2 bytes per char
        for (int i = 0; i < buf.length; i++) {
            buf[i] = buffer.get(OFF_FILENAME + i);
        }
        return decodeWideString(buf);
    }

    public static byte[] toWideString(String aString) {
        byte[] encoded = aString.getBytes(StandardCharsets.UTF_16LE);
        // The two extra zero bytes are the UTF-16 null terminator that ends the native wide
        // string.
        byte[] result = new byte[encoded.length + 2];
        System.arraycopy(encoded, 0, result, 0, encoded.length);
        return result;
    }

    static FileTime toFileTime(int aLow, int aHigh) {
        // Combine into a 64-bit unsigned value
        long ticks = ((aHigh & 0xFFFF_FFFFL) << 32) | (aLow & 0xFFFF_FFFFL);

        // A zero FILETIME maps straight to the Unix epoch instead of to a time before 1970.
        if (ticks == 0L) {
            return FileTime.fromMillis(0L); // Unix epoch
        }

        // Convert to microseconds since Unix epoch
        long microseconds = (ticks - WINDOWS_EPOCH_OFFSET) / 10L;

        return FileTime.from(microseconds, TimeUnit.MICROSECONDS);
    }

    private FileTime readFileTime(int aOffset) {
        int low  = buffer.getInt(aOffset);
        int high = buffer.getInt(aOffset + 4);
        return toFileTime(low, high);
    }

    private static String decodeWideString(byte[] aBuffer) {
        int length = 0;
        // Steps over aligned two-byte units until it finds a zero unit; if there is none, all 520
        // bytes are decoded.
        while (length < aBuffer.length - 1) {
            if (aBuffer[length] == 0 && aBuffer[length + 1] == 0) {
                break;
            }
            length += 2;
        }
        return new String(aBuffer, 0, length, StandardCharsets.UTF_16LE);
    }
}
