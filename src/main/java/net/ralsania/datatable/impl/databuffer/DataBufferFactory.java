/*
 * Hands out one shared factory whose createForRange returns a long-backed buffer. LongBuffer
 * appends numbers into an array that doubles when full. Reads check the index against the count of
 * values added, not against the array length.
 */
package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;
import java.util.Objects;

/**
 * Creates data buffers.
 */
public final class DataBufferFactory {

    private static final DataBufferFactory INSTANCE = new DataBufferFactory();

    private DataBufferFactory() {
    }

    public static DataBufferFactory get() {
        return INSTANCE;
    }

    /**
     * A buffer for whole numbers from min to max.
     */
    public IDataBufferNumeric createForRange(long aMin, long aMax) {
        return new LongBuffer();
    }

    private static final class LongBuffer implements IDataBufferNumeric {

        private long[] values = new long[16];
        private int size;

        @Override
        public void addValue(Object aValue) {
            if (size == values.length) {
                // Growth doubles from a minimum of 16: a full buffer of 16 grows to 32, then to
                // 64.
                setExpectedSize(Math.max(16, size * 2));
            }
            // Any Number is accepted and truncated by longValue, so 2.9 is stored as 2; a value
            // that is not a Number throws ClassCastException.
            values[size++] = ((Number) aValue).longValue();
        }

        @Override
        public void setExpectedSize(int aSize) {
            // The array never shrinks below the values held, so a size smaller than size keeps
            // every value.
            values = Arrays.copyOf(values, Math.max(aSize, size));
        }

        @Override
        public long size() {
            return size;
        }

        @Override
        public long getLong(long aIndex) {
            return values[Objects.checkIndex((int) aIndex, size)];
        }
    }
}
