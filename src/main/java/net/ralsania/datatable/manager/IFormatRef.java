package net.ralsania.datatable.manager;

/**
 * A reference to a value format.
 */
public interface IFormatRef {

    String getName();
}
