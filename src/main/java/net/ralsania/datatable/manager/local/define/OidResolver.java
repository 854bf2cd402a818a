package net.ralsania.datatable.manager.local.define;

import java.util.Locale;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;

import org.jspecify.annotations.Nullable;

/**
 * Resolves Define-XML OIDs and other structural identifiers from table and column meta data. All methods are stateless and side-effect free.
 */
final class OidResolver
{
    static final String SRC_STUDY_OID = "studyOID";
    static final String SRC_MDV_OID = "metaDataVersionOID";
    /**
     * These are the meta data keys under which a source OID is looked up before a synthetic one is
     * built.
     */
    static final String SRC_ITEM_GROUP_OID = "itemGroupOID";
    static final String SRC_ITEM_OID = "itemOID";

    private OidResolver()
    {
    }

    /** Dataset name (falls back to "DATASET" if blank). */
    static String datasetName(DataTableMeta aMeta)
    {
        String n = aMeta.getName();
        return (n != null) && !n.isBlank() ? n : "DATASET";
    }

    /** Returns a non-blank string meta data value, or null when absent/blank. */
    static @Nullable String metaStr(DataTableMeta aMeta, String aKey)
    {
        Object v = aMeta.getMetaData(aKey);
        // Only String values count. A value of any other type, such as an Integer, is treated as
        // absent.
        return (v instanceof String s) && !s.isBlank() ? s : null;
    }

    /** Returns a non-blank string meta data value of a column, or null when absent/blank. */
    static @Nullable String metaStr(DataTableColumnMeta aColumn, String aKey)
    {
        Object v = aColumn.getMetaData(aKey);
        return (v instanceof String s) && !s.isBlank() ? s : null;
    }

    /** ItemGroupDef OID: source OID if present, otherwise synthetic "IG.{dataset}". */
    static String itemGroupOid(DataTableMeta aMeta, String aDatasetName)
    {
        String src = metaStr(aMeta, SRC_ITEM_GROUP_OID);
        return src != null ? src : "IG." + aDatasetName;
    }

    /** Whether the meta data carries a source OID for this group. */
    static boolean hasSourceItemGroupOid(DataTableMeta aMeta)
    {
        return metaStr(aMeta, SRC_ITEM_GROUP_OID) != null;
    }

    /** ItemDef OID: source OID if present, otherwise synthetic "IT.{dataset}.{column}". */
    static String itemOid(DataTableColumnMeta aColumn, String aDatasetName)
    {
        String src = metaStr(aColumn, SRC_ITEM_OID);
        // The synthetic form is not sanitized. Dataset DM with column AGE gives IT.DM.AGE, so the
        // same column name in two datasets yields distinct OIDs.
        return src != null ? src : itemOidPrefix(aDatasetName) + aColumn.getName();
    }

    /** Synthetic ItemDef OID prefix for a group. */
    static String itemOidPrefix(String aDatasetName)
    {
        return "IT." + aDatasetName + ".";
    }

    /** Replaces characters outside [A-Za-z0-9._] with an underscore for use in synthetic OIDs. */
    static String sanitize(String aValue)
    {
        // For example, My Study-1 becomes My_Study_1.
        return aValue.replaceAll("[^A-Za-z0-9._]", "_");
    }

    /** Study OID: source OID if present, otherwise "ST.{sanitized name}". */
    static String studyOid(@Nullable String aSourceStudyOid, String aStudyName)
    {
        // A study named My Study-1 with no source OID gives ST.My_Study_1.
        return aSourceStudyOid != null ? aSourceStudyOid : "ST." + sanitize(aStudyName);
    }

    /** MetaDataVersion OID: source OID if present, otherwise "MDV.{studyOid}". */
    static String metaDataVersionOid(@Nullable String aSourceMdvOid, String aStudyOid)
    {
        // With that study OID this gives MDV.ST.My_Study_1.
        return aSourceMdvOid != null ? aSourceMdvOid : "MDV." + aStudyOid;
    }

    /**
     * Normalizes a SAS display format to the reference form used during codelist extraction: strips a leading "$", the width/decimal suffix (e.g.
     * {@code 10.2}, {@code 2.}), a trailing period, and uppercases. E.g. "$F10.2" -> "F", "SEXL." -> "SEXL", "$3." -> "".
     */
    static String normalizeFormatName(String aDisplayFormat)
    {
        String s = aDisplayFormat.trim();
        if (s.startsWith("$"))
        {
            s = s.substring(1);
        }
        // strip width/decimal suffix and trailing period: digits (".digits")? "."?
        s = s.replaceAll("\\d+(\\.\\d+)?\\.?$", "");
        if (s.endsWith("."))
        {
            s = s.substring(0, s.length() - 1);
        }
        // Uppercasing makes the lookup case-insensitive, so sexl. and SEXL. both resolve to SEXL.
        return s.toUpperCase(Locale.ROOT);
    }
}
