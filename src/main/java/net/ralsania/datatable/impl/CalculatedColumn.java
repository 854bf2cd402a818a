/*
 * Column that reads one column of a source table and recasts each value to a target type on every
 * access, with nothing cached. index is the position in its own table, and sourceColumn is the
 * position in the source. Instances come only from createFor.
 */
package net.ralsania.datatable.impl;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.DataValue;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

/**
 * A source column converted to another type: text to number by parsing (blank: missing,
 * unparsable: invalid), anything to text.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CalculatedColumn implements IDataTableColumn {

    /** The column's position in the table it belongs to. */
    @Getter
    private final int index;
    private final IDataTable source;
    private final int sourceColumn;
    private final DataValueType type;

    public static CalculatedColumn createFor(int aIndex, IDataTable aSource, int aSourceColumn,
            DataValueType aType) {
        return new CalculatedColumn(aIndex, aSource, aSourceColumn, aType);
    }

    @Override
    public IDataValue getDataValue(long aRow) {
        final IDataValue v = source.getDataValue(aRow, sourceColumn);
        if (v.isMissingOrInvalid()) {
            // A missing or invalid value passes through as it is when it already has the target
            // type. Otherwise it becomes a value of the target type with null content.
            return v.getType() == type ? v : new DataValue(type, null);
        }
        final String text = v.getValueAsString().trim();
        try {
            return new DataValue(type, switch (type) {
                case STRING -> text;
                // Numbers convert directly, so a Double 2.9 becomes 2 by truncation. Only text is
                // parsed, so the text "2.9" fails Long.parseLong and gives invalid.
                case LONG -> v.getValue() instanceof Number n ? n.longValue() : Long.parseLong(text);
                case DOUBLE -> v.getValue() instanceof Number n ? n.doubleValue() : Double.parseDouble(text);
                // parseBoolean never throws: any text other than "true" (ignoring case) gives
                // false.
                case BOOLEAN -> v.getValue() instanceof Boolean b ? b : Boolean.parseBoolean(text);
            });
        } catch (NumberFormatException ex) {
            // Only parse failures are caught; any other exception passes to the caller.
            return DataValue.invalid(type);
        }
    }
}
