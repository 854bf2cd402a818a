package net.ralsania.datatable.values;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * The plain {@link IDataValue}: equality rests on type and value.
 */
@Getter
@EqualsAndHashCode
public class DataValue implements IDataValue {

    private final DataValueType type;
    private final @Nullable Object value;
    @EqualsAndHashCode.Exclude
    private final boolean invalid;

    public DataValue(DataValueType aType, @Nullable Object aValue) {
        this(aType, aValue, false);
    }

    protected DataValue(DataValueType aType, @Nullable Object aValue, boolean aInvalid) {
        this.type = aType;
        this.value = aValue;
        this.invalid = aInvalid;
    }

    /**
     * A value of the given type that could not be converted.
     */
    public static DataValue invalid(DataValueType aType) {
        return new DataValue(aType, null, true);
    }

    @Override
    public boolean isMissingOrInvalid() {
        return invalid || value == null || (value instanceof String s && s.isBlank());
    }

    @Override
    public String getValueAsString() {
        if (value == null) {
            return "";
        }
        if (value instanceof Double d && !d.isInfinite() && d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString(d.longValue());
        }
        return value.toString();
    }

    @Override
    public String toString() {
        return getValueAsString();
    }
}
