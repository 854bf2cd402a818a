/*
 * Holds one source's formats keyed by normalized name, in the order given. getFormats lists them
 * in that order, and getFormat finds a format under any spelling that normalizeName maps to the
 * same key.
 */
package net.ralsania.datatable.impl.formats;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;

import org.jspecify.annotations.Nullable;

/**
 * The formats read from one file; a name given twice keeps its first format.
 */
public class FormatCatalog implements IFormatCatalog {

    @Getter
    private final @Nullable URI uri;
    private final Map<String, IDataFormat> formats = new LinkedHashMap<>();

    public FormatCatalog(@Nullable URI aUri, List<? extends IDataFormat> aFormats) {
        this.uri = aUri;
        aFormats.forEach(f -> formats.putIfAbsent(IFormatCatalog.normalizeName(f.getName()), f));
    }

    @Override
    public Collection<IDataFormat> getFormats() {
        // values() is a view of the map, not a copy.
        return formats.values();
    }

    @Override
    public @Nullable IDataFormat getFormat(String aName) {
        // The query goes through the same normalizeName as the keys; without it, names that differ
        // only in what normalizeName evens out would miss.
        return formats.get(IFormatCatalog.normalizeName(aName));
    }
}
