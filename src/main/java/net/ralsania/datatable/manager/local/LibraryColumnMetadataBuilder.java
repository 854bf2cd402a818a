/*
 * Builds one table metadata object for each member of a library by joining the columns loaded for
 * that member with the entries of an optional metadata overlay. build walks the members in the
 * order the load support returns them. It looks up the overlay table by member name and each
 * overlay column by column name, and wraps each loaded column with its overlay match in a
 * LoadedColumnMetadata. The wrappers keep references rather than copies, so the overlay getters
 * read the overlay object on each call. The resulting column lists become LoadedTableMetadata
 * records.
 */
package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.metadata.IColumnMetadata;
import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Builds a library's {@link IDataTableMetadata}: one {@link IDataTableMetadata} per member datatable,
 * with the column shape (name, type, length, display format) read via
 * {@link DataTableLoadSupport#getColumns} and the library's {@link IColumnMetadata metadata overlay}
 * (core, role, key sequence, group flag, codelist) laid over it.
 */
final class LibraryColumnMetadataBuilder {

    /** The column meta key holding the codelist. */
    private static final String COLUMN_META_CODELIST = "codelist";

    private LibraryColumnMetadataBuilder() {
        // utility
    }

    /**
     * Returns a new list with one entry per library member, in member order. An IOException from
     * any support call propagates, and no partial list is returned.
     */
    static List<IDataTableMetadata> build(IDataTableLibrary aLibrary,
            LibraryLoadSupport aLibrarySupport, DataTableLoadSupport aTableSupport) throws IOException {
        // The overlay may be null. Then every column gets a null overlay, which gives key sequence
        // 0, byGroup false, null core and role, and a codelist taken only from column meta.
        IMetadataLibrary overlay = aLibrarySupport.getMetadataLibrary(aLibrary);
        // Collecting the stream into a list gives a known size, used to presize the output list.
        List<? extends ILibraryMember> members = aLibrarySupport.getLibraryMembers(aLibrary).toList();
        List<IDataTableMetadata> out = new ArrayList<>(members.size());
        for (ILibraryMember m : members) {
            List<DataTableColumnMeta> cols = aTableSupport.getColumns(m).toList();
            IDataTableMetadata ov = overlay != null ? overlay.getDataTable(m.getName()).orElse(null) : null;
            List<IColumnMetadata> colMeta = new ArrayList<>(cols.size());
            for (DataTableColumnMeta c : cols) {
                // A loaded column with no overlay entry gets a null overlay. Overlay columns that
                // match no loaded column are dropped, because only the loaded columns are
                // iterated.
                IColumnMetadata ovCol = ov != null ? ov.getColumn(c.getName()).orElse(null) : null;
                colMeta.add(new LoadedColumnMetadata(c, ovCol));
            }
            // Both the name and the label come from the library member, not from the overlay
            // table.
            out.add(new LoadedTableMetadata(m.getName(), m.getLabel(), colMeta));
        }
        return out;
    }

    /**
     * Column metadata: name/type/length/displayFormat come from the loaded column, while
     * core/role/keySequence/byGroup/codelist come from the library's metadata overlay.
     */
    private static final class LoadedColumnMetadata implements IColumnMetadata {
        private final DataTableColumnMeta column;
        /**
         * Null when the overlay has no matching table or column, so each overlay-backed getter
         * checks it first.
         */
        private final @Nullable IColumnMetadata overlay;

        LoadedColumnMetadata(DataTableColumnMeta aColumn, @Nullable IColumnMetadata aOverlay) {
            this.column = aColumn;
            this.overlay = aOverlay;
        }

        @Override
        public String getName() {
            return column.getName();
        }

        public @Nullable String getLabel() {
            return column.getLabel();
        }

        public @Nullable String getDisplayFormat() {
            return column.getDisplayFormat();
        }

        public int getIndex() {
            return column.getIndex();
        }

        public DataValueType getType() {
            // A column that reports no type is treated as STRING.
            DataValueType t = column.getType();
            return t != null ? t : DataValueType.STRING;
        }

        public int getLength() {
            return column.getLength();
        }

        public @Nullable String getNativeType() {
            return column.getNativeType();
        }

        @Override
        public int getKeySequence() {
            return overlay != null ? overlay.getKeySequence() : 0;
        }

        @Override
        public boolean isByGroup() {
            return overlay != null && overlay.isByGroup();
        }

        @Override
        public @Nullable String getCore() {
            return overlay != null ? overlay.getCore() : null;
        }

        @Override
        public @Nullable String getRole() {
            return overlay != null ? overlay.getRole() : null;
        }

        @Override
        public @Nullable String getCodelist() {
            // The overlay codelist takes precedence. The column's codelist meta value is used only
            // when the overlay gives none.
            return overlayCodelist(column, overlay);
        }

        public Set<String> getMetaKeys() {
            // Meta keys and values come only from the loaded column, never from the overlay. The
            // keys are returned as an immutable copy.
            return Set.copyOf(column.getMetaDataKeys());
        }

        public Optional<Object> getMetaValue(String aKey) {
            return Optional.ofNullable(column.getMetaData(aKey));
        }
    }

    /**
     * The column code list: the library overlay codelist wins; the column's {@code codelist}
     * meta value is the fallback.
     */
    private static @Nullable String overlayCodelist(DataTableColumnMeta aColumn, @Nullable IColumnMetadata aOverlay) {
        // For example, an overlay codelist is returned even when the column meta also has one. If
        // the overlay is missing or its codelist is null, the meta lookup below decides.
        if (aOverlay != null && aOverlay.getCodelist() != null) {
            return aOverlay.getCodelist();
        }
        Object v = aColumn.getMetaData(COLUMN_META_CODELIST);
        // A meta value of any type is turned into text with toString. A missing value gives null.
        return v != null ? v.toString() : null;
    }

    private record LoadedTableMetadata(String name, @Nullable String label, List<IColumnMetadata> columns)
            implements IDataTableMetadata {

        public String getName() {
            return name;
        }

        public @Nullable String getLabel() {
            return label;
        }

        public @Nullable URI getTableURI() {
            // Loaded library tables have no table URI.
            return null;
        }

        public List<IColumnMetadata> getColumns() {
            return columns;
        }

        @Override
        public Optional<IColumnMetadata> getColumn(String aColumnName) {
            // A null name gives an empty result instead of failing in the comparison below.
            if (aColumnName == null) {
                return Optional.empty();
            }
            // Matching ignores case, and the first match in column order wins. So if two columns
            // differ only in case, the later one cannot be reached by name.
            return columns.stream().filter(c -> aColumnName.equalsIgnoreCase(c.getName())).findFirst();
        }

        public Set<String> getMetaKeys() {
            // Library tables carry no table-level meta, so the key set is always empty and every
            // meta lookup below is empty.
            return Set.of();
        }

        public Optional<Object> getMetaValue(String aKey) {
            return Optional.empty();
        }
    }
}
