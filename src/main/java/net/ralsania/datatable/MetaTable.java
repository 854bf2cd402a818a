package net.ralsania.datatable;

/**
 * Meta data attached to a reference; the local refs hold none.
 */
public interface MetaTable {
}
