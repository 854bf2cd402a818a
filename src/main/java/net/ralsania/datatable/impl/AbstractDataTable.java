package net.ralsania.datatable.impl;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IFormatCatalog;

import org.jspecify.annotations.Nullable;

/**
 * A table holding the format catalog its formatted values come from.
 */
@Getter
@Setter
public abstract class AbstractDataTable implements IDataTable {

    private @Nullable IFormatCatalog formatCatalog;
}
