package net.ralsania.datatable.io;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;

import org.jspecify.annotations.Nullable;

/**
 * Finds the tables that a clinical merge joins to a table (SUPP--, RELREC, related domains).
 */
public final class MergeTableNaming {

    private MergeTableNaming() {
    }

    /**
     * The table called {@code aName} beside the table, with its extension: the file name in lower
     * case, or a present file of that name in another case.
     */
    public static URI sibling(@Nullable URI aTable, String aName) throws IOException {
        final File file = aTable == null ? null : URIHelper.asFile(aTable);
        if (file == null || file.getParentFile() == null) {
            throw new IOException("Table %s has no file URI to find %s beside it".formatted(aTable, aName));
        }
        final String ext = CDT.getAfterLast(file.getName(), '.');
        final String name = aName.toLowerCase(Locale.ROOT) + (ext.isEmpty() ? "" : "." + ext);
        final File[] found = file.getParentFile().listFiles((d, n) -> n.equalsIgnoreCase(name) && !n.equals(name));
        return (CDT.isEmptyOrNull(found) ? new File(file.getParentFile(), name) : found[0]).toURI();
    }
}
