/*
 * Maps page-relative row and column indices to table indices, then reads values from the table.
 * Rows form a window of rowCount rows starting at firstRow. Columns are either unchanged or chosen
 * through an array of table column indices. Each value getter converts both indices with
 * rowIndexToView and columnIndexToView before delegating to the table. An index outside the page
 * raises NoSuchElementException.
 */
package net.ralsania.datatable.manager.local;

import java.util.NoSuchElementException;

import lombok.AllArgsConstructor;

import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.impl.manager.DataTablePageRow;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A page of a {@link IDataTable datatable}: a range of rows starting at {@code firstRow} and an
 * optional selection of columns.
 */
@AllArgsConstructor
public class LocalDataTablePage implements IDataTablePage {
	private IDataTable table;

	private long firstRow;

	private int rowCount;

	/** Table column indices shown by the page; {@code null} maps column indices unchanged. */
	private int[] columns;

	public long getFirstRow() {
		return this.firstRow;
	}

	public int getFirstColumn() {
		// With a column selection this is the table index of the first selected column, not 0.
		return this.columns == null ? 0 : this.columns[0];
	}

	public int getColumnCount() {
		// Without a selection, the count is the table's full column count, read from its metadata
		// on each call.
		return this.columns == null ? this.table.getMetaData().getColumnCount() : this.columns.length;
	}

	@Override
	public int getRowCount() {
		return this.rowCount;
	}

	/**
	 * Finds the page position of a table column by linear search. For example, with columns {4, 7,
	 * 9}, table column 7 maps to position 1, and column 5 throws.
	 */
	public int columnIndexToModel(int aColumn) throws NoSuchElementException {
		if (this.columns == null)
			return aColumn;
		for (int i = 0; i < this.columns.length; i++) {
			if (this.columns[i] == aColumn)
				return i;
		}
		throw new NoSuchElementException("Column %d is not contained in page!".formatted(aColumn));
	}

	/**
	 * Returns the table column at a page position. With columns {4, 7, 9}, position 2 gives 9, and
	 * position 3 or -1 throws.
	 */
	public int columnIndexToView(int aColumn) throws NoSuchElementException {
		if (this.columns == null)
			return aColumn;
		if (aColumn < 0 || aColumn >= this.columns.length) {
			throw new NoSuchElementException(ExMsgs.indexOutOfBounds("column", aColumn, 0, this.columns.length));
		}
		return this.columns[aColumn];
	}

	public int rowIndexToModel(long aRow) throws NoSuchElementException {
		// For example, with firstRow 100 and rowCount 50, table row 120 gives 20, and row 150 or
		// 99 throws. The int cast cannot overflow because idx is below rowCount.
		long idx = aRow - this.firstRow;
		if (idx < 0L || idx >= this.rowCount)
			throw new NoSuchElementException("Row %d is not contained in page!".formatted(aRow));
		return (int) idx;
	}

	public long rowIndexToView(int aRow) throws NoSuchElementException {
		if (aRow < 0 || aRow >= this.rowCount)
			throw new NoSuchElementException("Row %d is not contained in page!".formatted(aRow));
		// With firstRow 100, page row 20 gives table row 120. The bounds check above rejects
		// anything outside 0 to rowCount - 1.
		return this.firstRow + aRow;
	}

	public long getRealRowIndex(int aRowIndex) throws NoSuchElementException {
		long ridx = rowIndexToView(aRowIndex);
		// Converts the page row to a table row first, then asks the table for its real index.
		return this.table.getRealRowIndex(ridx);
	}

	public IDataTableRow getRow(int aRowIndex) throws NoSuchElementException {
		// The row index is not checked here; the row object is created at once for any index.
		return new DataTablePageRow(this, aRowIndex);
	}

	@Override
	public @Nullable Object getValue(int aRowIndex, int aColumnIndex) throws NoSuchElementException {
		long ridx = rowIndexToView(aRowIndex);
		int cidx = columnIndexToView(aColumnIndex);
		return this.table.getValue(ridx, cidx);
	}

	public IDataValue getDataValue(int aRowIndex, int aColumnIndex) throws NoSuchElementException {
		long ridx = rowIndexToView(aRowIndex);
		int cidx = columnIndexToView(aColumnIndex);
		return this.table.getDataValue(ridx, cidx);
	}

	public DataValueFormatted getFormattedDataValue(int aRowIndex, int aColumnIndex) throws NoSuchElementException {
		long ridx = rowIndexToView(aRowIndex);
		int cidx = columnIndexToView(aColumnIndex);
		return this.table.getFormattedDataValue(ridx, cidx);
	}
}
