package net.ralsania.datatable.impl.databuffer;

/**
 * A growable list of whole numbers.
 */
public interface IDataBufferNumeric extends IDataBuffer {

    long getLong(long aIndex);
}
