package net.ralsania.datatable.view;

import net.ralsania.datatable.IDataTable;

/**
 * Maps the rows of a view to the rows of its base table.
 */
public interface IDataTableView {

    long getRowCount(IDataTable aBase);

    /**
     * The base row that the view row shows; -1 when there is none (every value missing).
     */
    long getBaseRow(IDataTable aBase, long aRow);
}
