/*
 * Holds one typed cell value, which may be null, plus a flag for a value that failed conversion;
 * invalid() creates such a value with null. For equals and hashCode, missing and invalid are one
 * state, so a missing value and an invalid value of the same type are equal. Numbers compare by
 * their double value whatever their type, so a Long cell and a Double cell can match.
 */
package net.ralsania.datatable.values;

import java.util.Objects;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * The plain {@link IDataValue}: equality rests on type and value; two missing values of one type are
 * equal, and numbers are equal by their numeric value whatever their numeric type.
 */
@Getter
public class DataValue implements IDataValue {

    private final DataValueType type;
    private final @Nullable Object value;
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
        // Blank text counts as missing, so "  " behaves like null in equals and hashCode.
        return invalid || value == null || (value instanceof String s && s.isBlank());
    }

    @Override
    public String getValueAsString() {
        if (value == null) {
            return "";
        }
        // For example, 3.0 prints "3" and 2.5 prints "2.5". 1e15 fails the bound and prints
        // "1.0E15", and NaN fails the whole-number test.
        if (value instanceof Double d && !d.isInfinite() && d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString(d.longValue());
        }
        return value.toString();
    }

    @Override
    public boolean equals(Object aOther) {
        if (!(aOther instanceof DataValue o)) {
            return false;
        }
        if (isMissingOrInvalid() || o.isMissingOrInvalid()) {
            return type == o.type && isMissingOrInvalid() && o.isMissingOrInvalid();
        }
        if (value instanceof Number n && o.value instanceof Number on) {
            return Double.compare(n.doubleValue(), on.doubleValue()) == 0;
        }
        return type == o.type && Objects.equals(value, o.value);
    }

    @Override
    public int hashCode() {
        if (isMissingOrInvalid()) {
            return type.hashCode();
        }
        // Matches equals: numbers hash by double value without their type, so equal Long and
        // Double cells share a hash, and missing values hash by type alone.
        return value instanceof Number n ? Double.hashCode(n.doubleValue()) : Objects.hash(type, value);
    }

    @Override
    public String toString() {
        return getValueAsString();
    }
}
