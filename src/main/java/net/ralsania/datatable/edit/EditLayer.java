package net.ralsania.datatable.edit;

/**
 * The edits laid over a table; a ref holding one is editable. The local manager creates none.
 */
public class EditLayer {
}
