package net.ralsania.datatable.io;

/**
 * A choice of a picker: the value and the text shown for it.
 */
public record LabeledOption(String value, String label) {
}
