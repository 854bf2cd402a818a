/*
 * Maps each view row to the base row with the same number, and reads the row count from the base
 * table on each call.
 */
package net.ralsania.datatable.impl.view;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.view.IDataTableView;

/**
 * The identity view: every base row in its own order.
 */
public final class NativeOrderView implements IDataTableView {

    public static final NativeOrderView INSTANCE = new NativeOrderView();

    private NativeOrderView() {
    }

    @Override
    public long getRowCount(IDataTable aBase) {
        return aBase.getRowCount();
    }

    @Override
    public long getBaseRow(IDataTable aBase, long aRow) {
        return aRow;
    }
}
