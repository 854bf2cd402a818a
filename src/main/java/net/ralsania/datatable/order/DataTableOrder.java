/*
 * Builds an immutable list of column orders whose leading byGroupCount entries mark the by groups;
 * the builder can append one order at a time.
 */
package net.ralsania.datatable.order;

import java.util.Arrays;

import lombok.Builder;
import lombok.Getter;

/**
 * A sort order over columns; the first {@code byGroupCount} orders form the by groups.
 */
@Getter
@Builder
public class DataTableOrder {

    @Builder.Default
    private final DataTableColumnOrder[] orders = new DataTableColumnOrder[0];
    private final int byGroupCount;

    public static class DataTableOrderBuilder {
        public DataTableOrderBuilder addOrder(String aColumnName, OrderDirection aDirection) {
            // Reads the Lombok-generated default fields, so each call copies the earlier orders
            // into an array one longer and puts the new order last.
            final DataTableColumnOrder[] cur = orders$set ? orders$value : new DataTableColumnOrder[0];
            final DataTableColumnOrder[] next = Arrays.copyOf(cur, cur.length + 1);
            next[cur.length] = new DataTableColumnOrder(aColumnName, aDirection);
            return orders(next);
        }
    }
}
