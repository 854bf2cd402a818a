/*
 * Refers to a table held by a LocalDataTableManager, with an optional EditLayer that makes the
 * reference editable. The name, URI and metadata are read from the table on each call. Because
 * onlyExplicitlyIncluded is not set, Lombok equality covers all three fields, editLayer included.
 */
package net.ralsania.datatable.manager.local;

import java.net.URI;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;

/**
 * This class implements a reference to a table stored locally.
 */
@Builder
@RequiredArgsConstructor
@EqualsAndHashCode
public final class LocalDataTableRef implements IDataTableRef {

	@NonNull
	@EqualsAndHashCode.Include
	@Getter
	private final LocalDataTableManager manager;

	@NonNull
	@EqualsAndHashCode.Include
	@Getter
	private final IDataTable table;

	@Getter
	private final @Nullable EditLayer editLayer;

	public boolean isEditable() {
		return this.editLayer != null;
	}

	public @Nullable String getName() {
		return getMetaData().getName();
	}

	public DataTableMeta getMetaData() {
		return this.table.getMetaData();
	}

	public @Nullable String getUri() {
		URI uri = this.table.getMetaData().getTableURI();
		return (uri != null) ? uri.toString() : null;
	}

	@Override
	public String toString() {
		String name = this.table.getMetaData().getName();
		// A table without a name prints as an empty string.
		return (name != null) ? name : "";
	}

	/**
	 * Builds a read-only reference: the edit layer is null, so isEditable returns false.
	 */
	public LocalDataTableRef(@NonNull LocalDataTableManager aManager, @NonNull IDataTable aTable) {
		this(aManager, aTable, null);
	}
}
