/*
 * Holds an immutable pair of column name and sort direction, with a factory that defaults to
 * ascending.
 */
package net.ralsania.datatable.order;

import lombok.Value;

/**
 * One sort column and its direction.
 */
@Value
public class DataTableColumnOrder {

    String columnName;
    OrderDirection direction;

    public static DataTableColumnOrder forColumnName(String aColumnName) {
        return new DataTableColumnOrder(aColumnName, OrderDirection.ASCENDING);
    }
}
