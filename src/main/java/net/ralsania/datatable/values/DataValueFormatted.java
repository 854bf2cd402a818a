package net.ralsania.datatable.values;

import lombok.Getter;

/**
 * A value together with its text after the column's value format was applied.
 */
public class DataValueFormatted extends DataValue {

    @Getter
    private final String formatted;

    public DataValueFormatted(IDataValue aValue, String aFormatted) {
        // An invalid value holds null, so it stays missing here.
        super(aValue.getType(), aValue.getValue());
        this.formatted = aFormatted;
    }

    @Override
    public String toString() {
        return formatted;
    }
}
