package net.ralsania.datatable.help;

import java.io.File;
import java.net.URI;

import org.jspecify.annotations.Nullable;

public final class URIHelper {

    private URIHelper() {
    }

    /**
     * The file of a file URI, else null.
     */
    public static @Nullable File asFile(URI aUri) {
        return "file".equalsIgnoreCase(aUri.getScheme()) ? new File(aUri) : null;
    }
}
