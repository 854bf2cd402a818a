package net.ralsania.datatable.impl.formats;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;

import org.jspecify.annotations.Nullable;

/**
 * Catalogs stacked in the order they were added: a name is looked up in each in turn, and the
 * first that holds it wins.
 */
public class StackedFormatCatalog implements IFormatCatalog {

    private final List<IFormatCatalog> catalogs = new ArrayList<>();

    public void addCatalog(IFormatCatalog aCatalog) {
        catalogs.add(aCatalog);
    }

    public int getCatalogCount() {
        return catalogs.size();
    }

    /**
     * The URI of the first catalog that has one.
     */
    @Override
    public @Nullable URI getUri() {
        return catalogs.stream().map(IFormatCatalog::getUri).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public Collection<IDataFormat> getFormats() {
        final Map<String, IDataFormat> union = new LinkedHashMap<>();
        catalogs.forEach(c -> c.getFormats()
                .forEach(f -> union.putIfAbsent(IFormatCatalog.normalizeName(f.getName()), f)));
        return union.values();
    }

    @Override
    public @Nullable IDataFormat getFormat(String aName) {
        return catalogs.stream().map(c -> c.getFormat(aName)).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
