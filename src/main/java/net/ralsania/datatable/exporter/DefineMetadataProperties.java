package net.ralsania.datatable.exporter;

/**
 * The per-dataset properties a Dataset-JSON export writes to point at its define.xml.
 */
public enum DefineMetadataProperties {
    METADATA_REF, STUDY_OID, METADATA_VERSION_OID, ITEM_OID_PREFIX, ITEM_GROUP_OID
}
