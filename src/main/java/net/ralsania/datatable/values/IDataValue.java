package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/**
 * One value of a table cell with its type.
 */
public interface IDataValue {

    DataValueType getType();

    @Nullable
    Object getValue();

    /**
     * True for a missing value (null or blank text) and for a value that failed conversion.
     */
    boolean isMissingOrInvalid();

    /**
     * The value as text: "" when missing, a whole double without ".0".
     */
    String getValueAsString();
}
