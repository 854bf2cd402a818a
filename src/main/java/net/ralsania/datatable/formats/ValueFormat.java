package net.ralsania.datatable.formats;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A format mapping value texts (START) to labels (LABEL), in their order.
 */
@Getter
@RequiredArgsConstructor
public class ValueFormat implements IDataFormat {

    private final String name;
    /** A define.xml CodeList's Name; null for a format-table format. */
    private final @Nullable String label;
    private final Map<String, String> valueMap;

    /**
     * Every START and LABEL is a number.
     */
    public boolean isRealMapping() {
        return !valueMap.isEmpty() && valueMap.entrySet().stream()
                .allMatch(e -> isNumber(e.getKey()) && isNumber(e.getValue()));
    }

    /**
     * Some LABEL is not a number.
     */
    public boolean isCategorical() {
        return valueMap.values().stream().anyMatch(v -> !isNumber(v));
    }

    /**
     * The label of the value, else the value as text.
     */
    public String format(IDataValue aValue) {
        final String text = aValue.getValueAsString();
        return valueMap.getOrDefault(text.trim(), text);
    }

    private static boolean isNumber(String aText) {
        try {
            Double.parseDouble(aText.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
