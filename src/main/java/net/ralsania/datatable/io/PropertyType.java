package net.ralsania.datatable.io;

/**
 * The kind of value a {@link Property} takes.
 */
public enum PropertyType {
    STRING, INTEGER, FILE, FILES, DIRECTORY, ONE_OF, ANY_OF, SOME_OR_ALL_OFF
}
