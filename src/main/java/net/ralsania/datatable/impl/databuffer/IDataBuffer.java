package net.ralsania.datatable.impl.databuffer;

/**
 * A growable list of values.
 */
public interface IDataBuffer {

    void addValue(Object aValue);

    /**
     * Makes room for the given number of values.
     */
    void setExpectedSize(int aSize);

    long size();
}
