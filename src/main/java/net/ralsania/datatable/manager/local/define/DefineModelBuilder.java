package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.CodeListRef;
import net.ralsania.cdisc.define.Description;
import net.ralsania.cdisc.define.GlobalVariables;
import net.ralsania.cdisc.define.ItemDef;
import net.ralsania.cdisc.define.ItemGroupDef;
import net.ralsania.cdisc.define.ItemRef;
import net.ralsania.cdisc.define.Leaf;
import net.ralsania.cdisc.define.MetaDataVersion;
import net.ralsania.cdisc.define.ODM;
import net.ralsania.cdisc.define.Study;
import net.ralsania.cdisc.define.Title;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Maps the meta data of a set of datasets onto the generator's JAXB model. Structural attributes are taken from the table and column meta data;
 * what is absent there falls back to defaults.
 *
 * <p>All study-level settings (study OID, metadata version OID, study name, creation timestamp) are supplied by the caller; this builder simply
 * consumes them.
 */
final class DefineModelBuilder
{
    private final IDataTableManager manager;

    DefineModelBuilder(IDataTableManager aManager)
    {
        manager = aManager;
    }

    /**
     * Builds the {@link ODM} document model for the datasets written into the library.
     *
     * @param aLibrary
     *            the library to describe
     * @param aWrittenDatasetNames
     *            names of the datasets exported into the library
     * @param aStudyOid
     *            study OID taken from the caller's settings
     * @param aMdvOid
     *            meta data version OID taken from the caller's settings
     * @param aStudyName
     *            study name taken from the caller's settings
     * @param aOutputExtension
     *            file extension of the member files, used to build the leaf hrefs (e.g. {@code csv})
     * @param aCreationDateTime
     *            creation timestamp taken from the caller's settings
     */
    ODM build(IDataTableLibraryRef aLibrary, List<String> aWrittenDatasetNames, String aStudyOid, String aMdvOid, String aStudyName, String aOutputExtension, String aCreationDateTime)
            throws IOException
    {
        // Map member name -> member ref, restricted to the written datasets (matched case-insensitively).
        Set<String> wanted = aWrittenDatasetNames.stream().map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        // Members are visited in case-insensitive name order, not in the order of
        // aWrittenDatasetNames. Two members whose names differ only in case collapse into one
        // entry, and the later one replaces the value. Written names with no matching member are
        // skipped silently.
        Map<String, ILibraryMemberRef> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        manager.getLibraryMembers(aLibrary).filter(m -> wanted.contains(m.getName().toLowerCase(Locale.ROOT))).forEach(m -> members.put(m.getName(), m));

        // The catalog is looked up by the normalized display format of each column, so its keys
        // must be in the form produced by OidResolver.normalizeFormatName.
        Map<String, CodeList> catalog = CodelistExtractor.extract(manager, aLibrary);
        // OID -> CodeList, used codelists preserving insertion order (first referencing item wins).
        Map<String, CodeList> usedCodeLists = new LinkedHashMap<>();

        List<ItemGroupDef> itemGroups = new ArrayList<>();
        // itemOID -> ItemDef in insertion order, deduplicated at the item level (an ItemDef may only be defined once).
        Map<String, ItemDef> itemDefs = new LinkedHashMap<>();

        for (ILibraryMemberRef member : members.values())
        {
            DataTableMeta md = manager.getMetaData(manager.getDataTableRef(member, null, null));
            String name = member.getName();

            List<ItemRef> itemRefs = new ArrayList<>();
            // Order numbers restart at 1 for every dataset and follow column position, so the
            // first column of each group gets 1.
            int order = 1;
            for (DataTableColumnMeta col : md.getAllColumns().toList())
            {
                String itemOid = OidResolver.itemOid(col, name);
                itemRefs.add(itemRef(col, itemOid, order++));

                // A shared item OID can only come from source meta data, because synthetic OIDs
                // include the dataset name. When the OID is shared, only the first column defines
                // the ItemDef and registers its codelist, and later datasets only add an ItemRef.
                itemDefs.computeIfAbsent(itemOid, oid -> itemDef(col, oid, catalog, usedCodeLists));
            }

            // The group is built only after all its columns, because it takes the complete ItemRef
            // list.
            itemGroups.add(itemGroupDef(md, name, itemRefs, aOutputExtension));
        }

        // --- MetaDataVersion ---
        MetaDataVersion mdv = MetaDataVersion.builder().oid(aMdvOid).name("Data Definitions").defineVersion("2.1.0").itemGroupDefs(itemGroups)
                .itemDefs(new ArrayList<>(itemDefs.values())).codeLists(new ArrayList<>(usedCodeLists.values())).build();

        // --- Study ---
        Study study = Study.builder().oid(aStudyOid).globalVariables(GlobalVariables.builder().studyName(aStudyName).studyDescription(aStudyName)
                .protocolName(aStudyName).build()).metaDataVersions(List.of(mdv)).build();

        // For a study OID of ST.ABC this gives the file OID Define-XML.ST.ABC.
        return ODM.builder().fileOID("Define-XML." + aStudyOid).fileType("Snapshot").odmVersion("1.3.2").creationDateTime(aCreationDateTime)
                .sourceSystem("Ralsania Data Viewer").studies(List.of(study)).build();
    }

    private ItemRef itemRef(DataTableColumnMeta aColumn, String aItemOid, int aOrder)
    {
        Integer keySeq = parseInt(OidResolver.metaStr(aColumn, "KeySequence"));
        String mandatory = OidResolver.metaStr(aColumn, "Mandatory");
        // A missing or blank Mandatory value becomes No, because metaStr returns null for blank
        // strings.
        ItemRef.ItemRefBuilder b = ItemRef.builder().itemOID(aItemOid).orderNumber(aOrder).mandatory(mandatory != null ? mandatory : "No");
        // A KeySequence that is non-numeric, zero or negative is left unset rather than written.
        if ((keySeq != null) && (keySeq > 0))
        {
            b.keySequence(keySeq);
        }

        String role = OidResolver.metaStr(aColumn, "Role");
        if (role != null)
        {
            b.role(role);
        }

        return b.build();
    }

    private ItemDef itemDef(DataTableColumnMeta aColumn, String aOid, Map<String, CodeList> aCatalog, Map<String, CodeList> aUsedCodeLists)
    {
        // The data type is derived from the raw display format. The codelist lookup below uses the
        // normalized form instead.
        ItemDef.ItemDefBuilder b = ItemDef.builder().oid(aOid).name(aColumn.getName()).dataType(mapDataType(aColumn.getType(), aColumn.getDisplayFormat())).sasFieldName(sasFieldName(aColumn));

        String label = aColumn.getLabel();
        if ((label != null) && !label.isBlank())
        {
            b.label(label);
        }

        String df = blankToNull(aColumn.getDisplayFormat());
        if (df != null)
        {
            b.displayFormat(df);
        }

        // A length of zero or less is treated as unknown and omitted.
        if (aColumn.getLength() > 0)
        {
            b.length(aColumn.getLength());
        }

        // A SignificantDigits value that does not parse as an integer is dropped without an error.
        Integer sig = parseInt(OidResolver.metaStr(aColumn, "SignificantDigits"));
        if (sig != null)
        {
            b.significantDigits(sig);
        }

        if (df != null)
        {
            CodeList cl = aCatalog.get(OidResolver.normalizeFormatName(df));
            if (cl != null)
            {
                // Codelists are listed once per OID, in order of first use, even when many items
                // reference them.
                aUsedCodeLists.putIfAbsent(cl.getOid(), cl);
                b.codeListRef(CodeListRef.builder().codeListOID(cl.getOid()).build());
            }
        }

        return b.build();
    }

    private ItemGroupDef itemGroupDef(DataTableMeta aMeta, String aName, List<ItemRef> aItemRefs, String aExtension)
    {
        String repeating = OidResolver.metaStr(aMeta, "Repeating");
        // For dataset DM and extension csv, the href is dm.csv. The leaf id LF.DM must equal the
        // archiveLocationID set below.
        Leaf.LeafBuilder leaf = Leaf.builder().id("LF." + aName).href(aName.toLowerCase(Locale.ROOT) + "." + aExtension);
        Title title = title(aMeta.getLabel());
        if (title != null)
        {
            leaf.title(title);
        }

        ItemGroupDef.ItemGroupDefBuilder b = ItemGroupDef.builder().oid(OidResolver.itemGroupOid(aMeta, aName)).name(aName).sasDatasetName(sasDatasetName(aMeta, aName))
                .repeating(repeating != null ? repeating : "No").archiveLocationID("LF." + aName).itemRefs(aItemRefs).leaf(leaf.build());

        String purpose = OidResolver.metaStr(aMeta, "Purpose");
        if (purpose != null)
        {
            b.purpose(purpose);
        }

        String structure = OidResolver.metaStr(aMeta, "Structure");
        if (structure != null)
        {
            b.structure(structure);
        }

        String className = OidResolver.metaStr(aMeta, "Class");
        if ((className != null) && !className.isBlank())
        {
            b.clazz(className);
        }

        String label = aMeta.getLabel();
        if ((label != null) && !label.isBlank())
        {
            b.label(label);
        }

        // The description repeats the group label as English text, and it is omitted together with
        // the label when the label is blank.
        Description description = desc(label);
        if (description != null)
        {
            b.description(description);
        }

        return b.build();
    }

    private static String sasDatasetName(DataTableMeta aMeta, String aName)
    {
        String sas = OidResolver.metaStr(aMeta, "SASDatasetName");
        return sas != null ? sas : aName;
    }

    private static String sasFieldName(DataTableColumnMeta aColumn)
    {
        String sas = OidResolver.metaStr(aColumn, "SASFieldName");
        return sas != null ? sas : aColumn.getName();
    }

    /**
     * Creates a {@code Description} carrying the given label as English text, or {@code null} when the label is absent/blank.
     */
    private static @Nullable Description desc(@Nullable String aLabel)
    {
        if ((aLabel == null) || aLabel.isBlank())
        {
            return null;
        }

        Description d = new Description();
        d.setValue(aLabel);
        d.setLang("en");
        return d;
    }

    /**
     * Creates a {@code Title} carrying the given label as text, or {@code null} when the label is absent/blank.
     */
    private static @Nullable Title title(@Nullable String aLabel)
    {
        if ((aLabel == null) || aLabel.isBlank())
        {
            return null;
        }

        Title t = new Title();
        t.setValue(aLabel);
        return t;
    }

    /**
     * Maps datatable value types to Define-XML data types. For numeric types a SAS date/time/datetime display format takes precedence, mapping the
     * value to {@code date}/{@code time}/{@code datetime} rather than {@code integer}/{@code float}.
     */
    static String mapDataType(DataValueType aType, @Nullable String aDisplayFormat)
    {
        String dateType = dateType(aDisplayFormat);

        return switch (aType)
        {
            // Only integer and floating types can become date, time or datetime. A date format on
            // a STRING or BOOLEAN column still yields text.
            case BOOLEAN, STRING -> "text";
            case LONG -> dateType != null ? dateType : "integer";
            case DOUBLE -> dateType != null ? dateType : "float";
            default -> "text";
        };
    }

    /**
     * Returns {@code date}, {@code datetime} or {@code time} if the SAS display format denotes a date/time/datetime, otherwise {@code null}. Checks
     * DATETIME before DATE since the "datetime" token contains "date".
     */
    private static @Nullable String dateType(@Nullable String aDisplayFormat)
    {
        if (aDisplayFormat == null)
        {
            return null;
        }
        String f = aDisplayFormat.toUpperCase(Locale.ROOT);
        // This must run before the TIME and DATE checks. DATETIME20. yields datetime, and
        // NLDATETIME. matches too because contains is used.
        if (f.contains("DATETIME") || f.startsWith("E8601DT") || f.startsWith("IS8601DT"))
        {
            return "datetime";
        }
        // TIME8. and HHMM5. yield time. The startsWith check keeps DATETIME out of this branch.
        if (f.startsWith("TIME") || f.startsWith("E8601TM") || f.startsWith("HHMM"))
        {
            return "time";
        }
        // DATE9., MMDDYY10. and anything else containing DATE yield date.
        if (f.contains("DATE") || f.startsWith("E8601DA") || f.startsWith("IS8601DA") || f.startsWith("YYMMDD") || f.startsWith("DDMMYY")
                || f.startsWith("MMDDYY"))
        {
            return "date";
        }
        return null;
    }

    private static @Nullable String blankToNull(@Nullable String aValue)
    {
        return (aValue == null) || aValue.isBlank() ? null : aValue;
    }

    private static @Nullable Integer parseInt(@Nullable String aValue)
    {
        if (aValue == null)
        {
            return null;
        }

        try
        {
            // Surrounding blanks are trimmed, so " 2 " gives 2. Decimals, signs other than a
            // leading minus, and values beyond the int range give null.
            return Integer.valueOf(aValue.trim());
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }
}
