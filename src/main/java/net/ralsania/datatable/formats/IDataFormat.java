package net.ralsania.datatable.formats;

/**
 * A named value format.
 */
public interface IDataFormat {

    String getName();
}
