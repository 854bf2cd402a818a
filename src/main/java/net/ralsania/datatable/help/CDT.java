package net.ralsania.datatable.help;

import org.jspecify.annotations.Nullable;

/**
 * Small text and array helpers.
 */
public final class CDT {

    private CDT() {
    }

    /**
     * The text before the last occurrence of the char; the whole text when it is absent.
     */
    public static String getBeforeLast(String aText, char aChar) {
        final int idx = aText.lastIndexOf(aChar);
        return idx < 0 ? aText : aText.substring(0, idx);
    }

    /**
     * The text after the last occurrence of the char; "" when it is absent.
     */
    public static String getAfterLast(String aText, char aChar) {
        final int idx = aText.lastIndexOf(aChar);
        return idx < 0 ? "" : aText.substring(idx + 1);
    }

    public static boolean isBlankOrNull(@Nullable String aText) {
        return aText == null || aText.isBlank();
    }

    public static <T> boolean isEmptyOrNull(T @Nullable [] aArray) {
        return aArray == null || aArray.length == 0;
    }
}
