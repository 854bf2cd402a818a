/*
 * Wraps a library member for the local manager, passing its name and label straight through and
 * turning its URI into a string. The findings flag is fixed at construction and read back by
 * containsFindings.
 */
package net.ralsania.datatable.manager.local;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

/**
 * A local implementation of an {@link ILibraryMemberRef}.
 */
@AllArgsConstructor
@Getter
@Builder
@ToString
@EqualsAndHashCode
public final class LocalLibraryMemberRef implements ILibraryMemberRef {

	@NonNull
	@ToString.Exclude
	private final LocalDataTableManager manager;
	@NonNull
	private final ILibraryMember member;
	/**
	 * Left out of equals and hashCode, so refs to the same manager and member compare equal
	 * whatever this flag holds.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private final boolean findings;

	public @Nullable MetaTable getMetaData() {
		return null;
	}

	@Override
	public String getName() {
		return member.getName();
	}

	@Override
	public @Nullable String getLabel() {
		return member.getLabel();
	}

	@Override
	public @Nullable String getUri() {
		URI uri = member.getUri();
		// A missing URI yields null rather than the text "null".
		return uri != null ? uri.toString() : null;
	}

	public boolean containsFindings() {
		return findings;
	}

}
