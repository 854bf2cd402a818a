/*
 * Names the two directions in which a sort column can be ordered.
 */
package net.ralsania.datatable.order;

public enum OrderDirection {
    ASCENDING, DESCENDING
}
