package net.ralsania.datatable.values;

/**
 * The value types a table column can hold.
 */
public enum DataValueType {
    STRING, LONG, DOUBLE, BOOLEAN
}
