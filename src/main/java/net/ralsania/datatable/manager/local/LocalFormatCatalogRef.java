/*
 * Wraps the IFormatCatalog of a LocalDataTableManager under a fixed name. Equality covers both the
 * manager and the catalog, because onlyExplicitlyIncluded is not set.
 */
package net.ralsania.datatable.manager.local;

import java.net.URI;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.manager.IFormatCatalogRef;

import org.jspecify.annotations.Nullable;

/**
 * Reference to the value-format catalog of a {@link LocalDataTableManager}.
 */
@Builder
@RequiredArgsConstructor
@EqualsAndHashCode
public final class LocalFormatCatalogRef implements IFormatCatalogRef {

	@NonNull
	@EqualsAndHashCode.Include
	@Getter
	private final LocalDataTableManager manager;

	@NonNull
	@Getter
	private final IFormatCatalog catalog;

	public String getName() {
		// The same constant name is returned for every catalog.
		return "FORMATS";
	}

	public @Nullable String getUri() {
		// A null catalog URI stays null; otherwise it is returned as its string form.
		URI uri = this.catalog.getUri();
		return (uri != null) ? uri.toString() : null;
	}

	@Override
	public String toString() {
		return "LocalFormatCatalogRef";
	}
}
