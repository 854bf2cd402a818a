/*
 * Builds exception texts; the range is half-open, for example "Index 5 of row is out of bounds [0,
 * 5)!".
 */
package net.ralsania.datatable;

/**
 * Texts of exception messages.
 */
public final class ExMsgs {

    private ExMsgs() {
    }

    public static String indexOutOfBounds(String aWhat, int aIndex, int aFrom, int aTo) {
        return "Index %d of %s is out of bounds [%d, %d)!".formatted(aIndex, aWhat, aFrom, aTo);
    }
}
