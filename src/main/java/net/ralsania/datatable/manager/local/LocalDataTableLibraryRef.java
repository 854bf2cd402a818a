/*
 * Refers to a library of a LocalDataTableManager, with an optional MetaTable. Equality and hash
 * code use only the manager and the library, and toString shows only the library. So two refs that
 * differ only in metaData are equal.
 */
package net.ralsania.datatable.manager.local;

import java.net.URI;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.manager.IDataTableLibraryRef;

import org.jspecify.annotations.Nullable;

/**
 * A library on the local data-access layer.
 *
 * <p>{@code getName()}/{@code getLabel()}/{@code getUri()} delegate to the {@link IDataTableLibrary}.
 */
@Builder
@RequiredArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public final class LocalDataTableLibraryRef implements IDataTableLibraryRef {

	@NonNull
	@EqualsAndHashCode.Include
	@Getter
	private final LocalDataTableManager manager;

	@NonNull
	@EqualsAndHashCode.Include
	@ToString.Include
	@Getter
	private final IDataTableLibrary library;

	/**
	 * May be null. It is not part of equality.
	 */
	@Getter
	private final @Nullable MetaTable metaData;

	public String getName() {
		return library.getName();
	}

	public @Nullable String getLabel() {
		return library.getLabel();
	}

	@Override
	public @Nullable String getUri() {
		// A null library URI stays null; otherwise it is returned as its string form.
		URI uri = library.getUri();
		return uri != null ? uri.toString() : null;
	}

}
