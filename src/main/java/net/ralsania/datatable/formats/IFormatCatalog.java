package net.ralsania.datatable.formats;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * A collection of value formats, looked up by normalized name.
 */
public interface IFormatCatalog {

    @Nullable
    URI getUri();

    Collection<IDataFormat> getFormats();

    /**
     * The format of that name ("$SEX." and "sex" both find SEX), or null.
     */
    @Nullable
    IDataFormat getFormat(String aName);

    /**
     * A format name without a leading "$", without width, decimals and trailing period,
     * upper-cased.
     */
    static String normalizeName(String aName) {
        String s = aName.trim();
        if (s.startsWith("$")) {
            s = s.substring(1);
        }
        s = s.replaceAll("\\d+(\\.\\d+)?\\.?$", "");
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.toUpperCase(Locale.ROOT);
    }
}
