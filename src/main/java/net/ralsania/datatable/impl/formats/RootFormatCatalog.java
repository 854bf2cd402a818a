package net.ralsania.datatable.impl.formats;

import java.util.List;

/**
 * The shared catalog at the bottom of every stack. No built-in formats are defined, so it is empty.
 */
public final class RootFormatCatalog extends FormatCatalog {

    private static final RootFormatCatalog INSTANCE = new RootFormatCatalog();

    private RootFormatCatalog() {
        super(null, List.of());
    }

    public static RootFormatCatalog getInstance() {
        return INSTANCE;
    }
}
