package net.ralsania.datatable;

import java.util.Arrays;
import java.util.stream.Stream;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A table of rows and typed columns.
 */
public interface IDataTable {

    DataTableMeta getMetaData();

    IDataValue getDataValue(long aRow, int aColumn);

    @Nullable
    IFormatCatalog getFormatCatalog();

    default long getRowCount() {
        return getMetaData().getRowCount();
    }

    /**
     * The row of the underlying table that this row shows.
     */
    default long getRealRowIndex(long aRow) {
        return aRow;
    }

    default @Nullable Object getValue(long aRow, int aColumn) {
        return getDataValue(aRow, aColumn).getValue();
    }

    default IDataValue getDataValue(long aRow, String aColumn) {
        return getDataValue(aRow, position(aColumn));
    }

    /**
     * The value with its text through the value format named by the column's display format,
     * else the value as text.
     */
    default DataValueFormatted getFormattedDataValue(long aRow, int aColumn) {
        final IDataValue value = getDataValue(aRow, aColumn);
        final String displayFormat = getMetaData().getColumn(aColumn).getDisplayFormat();
        final IFormatCatalog catalog = getFormatCatalog();
        final IDataFormat format = catalog == null || displayFormat == null ? null : catalog.getFormat(displayFormat);
        return new DataValueFormatted(value,
                format instanceof ValueFormat vf ? vf.format(value) : value.getValueAsString());
    }

    default DataValueFormatted getFormattedDataValue(long aRow, String aColumn) {
        return getFormattedDataValue(aRow, position(aColumn));
    }

    default IDataTableColumn getColumn(int aIndex) {
        return row -> getDataValue(row, aIndex);
    }

    /**
     * The columns found among the names, in the order asked.
     */
    default Stream<IDataTableColumn> getColumns(String[] aNames) {
        return Arrays.stream(aNames).mapToInt(getMetaData()::getColumnIndex).filter(i -> i >= 0)
                .mapToObj(this::getColumn);
    }

    private int position(String aColumn) {
        return DataTableSupport.indexes(getMetaData(), aColumn)[0];
    }
}
