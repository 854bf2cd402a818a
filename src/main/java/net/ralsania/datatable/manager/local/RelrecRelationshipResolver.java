package net.ralsania.datatable.manager.local;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the {@code RELREC} relationships of a primary table into pairs of primary rows and
 * rows of the related tables.
 *
 * <p>RELREC records are grouped by {@code STUDYID}, {@code USUBJID} and {@code RELID}. Within a
 * group, every record of the primary domain is linked to every record of another domain that has
 * an {@code IDVAR} on both sides. A relationship is one of two levels:
 * <ul>
 *   <li><b>Record-level</b> (both {@code IDVARVAL}s populated): rows are joined on the
 *   {@code IDVAR}/{@code IDVARVAL} values within the subject.</li>
 *   <li><b>Dataset-level</b> (an {@code IDVARVAL} blank): rows are joined by matching values of
 *   the linking {@code IDVAR} columns.</li>
 * </ul>
 * A related domain whose links mix both levels is skipped.
 *
 * <p>The resulting pairs are sorted by primary row, related table and related row.
 */
final class RelrecRelationshipResolver {

    private static final System.Logger LOGGER =
            System.getLogger(RelrecRelationshipResolver.class.getName());

    private static final String STUDYID = "STUDYID";
    private static final String USUBJID = "USUBJID";
    private static final String RDOMAIN = "RDOMAIN";
    private static final String IDVAR = "IDVAR";
    private static final String IDVARVAL = "IDVARVAL";
    private static final String RELID = "RELID";

    /** Pivot row {@code primaryRow} ↔ row {@code relatedRow} of related table number
     * {@code relatedOrdinal} (an index into {@link RelrecPairing#relatedTables()}). {@code relid}
     * is the RELREC record's RELID, or {@code null} when RELID is not populated. */
    record RelrecPair(long primaryRow, int relatedOrdinal, long relatedRow, @Nullable String relid,
                      String rdomain) {}

    /**
     * The joined row pairs.
     *
     * <p>{@code relatedTables} lists the joined related tables in ordinal order; a pair's
     * {@link RelrecPair#relatedOrdinal()} indexes into it. It is empty when nothing joined.
     */
    record RelrecPairing(List<IDataTable> relatedTables, List<RelrecPair> pairs) {}

    /**
     * The relationship between the primary domain and one related domain, as derived from RELREC.
     *
     * @param rdomain   the related domain this relationship links to
     * @param recordLevel {@code true} to join per record by the {@code IDVAR}/{@code IDVARVAL}
     *                  values on both sides (because both {@code IDVARVAL}s are populated);
     *                  {@code false} to join by matching the {@code IDVAR} column values alone
     * @param study     the primary RELREC record's {@code STUDYID}
     * @param usubj     the primary RELREC record's {@code USUBJID}
     * @param relid     the group's {@code RELID}, or {@code null} when not populated
     * @param srcIdvar  the {@code IDVAR} in the primary (source) domain
     * @param srcIdvarval {@code IDVARVAL} in the primary domain, or blank/null for dataset joins
     * @param tgtIdvar  the {@code IDVAR} in the related (target) domain
     * @param tgtIdvarval {@code IDVARVAL} in the related domain, or blank/null for dataset joins
     */
    private record LinkSpec(String rdomain, boolean recordLevel, @Nullable String study,
                            @Nullable String usubj, @Nullable String relid, String srcIdvar,
                            @Nullable String srcIdvarval, String tgtIdvar, @Nullable String tgtIdvarval) {}

    private RelrecRelationshipResolver() {}

    /**
     * Resolves the target rows related to {@code aPrimary} through {@code aRelrec}.
     *
     * @param aRelrec           the RELREC table, or {@code null} when the dataset has none
     * @param aPrimary          the pivot table
     * @param aPrimaryDomain    the pivot table's domain code, e.g. {@code EX}
     * @param aRelatedResolver resolves a related-domain code ({@code RDOMAIN}) to its table, or
     *                         {@code null} when that domain is not available
     * @param aSelectedRdomains the upper-case {@code RDOMAIN}s to join; {@code null} to consider
     *                          every related domain
     * @return the joined pairing, possibly empty when nothing joins
     */
    static RelrecPairing resolve(@Nullable IDataTable aRelrec, IDataTable aPrimary, String aPrimaryDomain,
                                 Function<String, @Nullable IDataTable> aRelatedResolver,
                                 @Nullable Set<String> aSelectedRdomains) {
        List<IDataTable> relatedTables = new ArrayList<>();
        List<RelrecPair> pairs = new ArrayList<>();
        if (aRelrec != null) {
            buildPairs(aRelrec, aPrimary, aPrimaryDomain, aRelatedResolver, aSelectedRdomains, relatedTables, pairs);
        }
        // Sort by primary row, then related table, then related row.
        pairs.sort(Comparator.comparingLong(RelrecPair::primaryRow)
                .thenComparingInt(RelrecPair::relatedOrdinal)
                .thenComparingLong(RelrecPair::relatedRow));
        return new RelrecPairing(relatedTables, pairs);
    }

    private static void buildPairs(IDataTable aRelrec, IDataTable aPrimary, String aPrimaryDomain,
                                   Function<String, @Nullable IDataTable> aRelatedResolver,
                                   @Nullable Set<String> aSelectedRdomains,
                                   List<IDataTable> aRelatedTables, List<RelrecPair> aOut) {
        DataTableMeta rm = aRelrec.getMetaData();
        int cStudy = rm.getColumnIndex(STUDYID);
        int cUsubj = rm.getColumnIndex(USUBJID);
        int cRdom = rm.getColumnIndex(RDOMAIN);
        int cIdvar = rm.getColumnIndex(IDVAR);
        int cIdvarval = rm.getColumnIndex(IDVARVAL);
        int cRelid = rm.getColumnIndex(RELID);
        // STUDYID is optional and not checked. Every later read of it tolerates index -1 through
        // cell().
        if (cRdom < 0 || cIdvar < 0 || cIdvarval < 0 || cRelid < 0 || cUsubj < 0) {
            return; // RELREC lacks the variables needed to join
        }

        // Group the RELREC records by STUDYID, USUBJID and RELID; records without a RELID are skipped.
        Map<String, List<Long>> groups = new LinkedHashMap<>();
        long rowCount = aRelrec.getRowCount();
        for (long row = 0; row < rowCount; row++) {
            String relid = cell(aRelrec, cRelid, row);
            if (relid == null) {
                continue; // no RELID populated
            }
            // The '\0' separators keep composite keys unambiguous: "A"+"BC" and "AB"+"C" differ. A
            // missing STUDYID column or a blank STUDYID both contribute "", so such records group
            // by USUBJID and RELID alone.
            String key =
                    nz(cStudy >= 0 ? cell(aRelrec, cStudy, row) : "") + '\0' + nz(cell(aRelrec, cUsubj, row)) + '\0' + relid;
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }

        // First collect all links, bucketed by related domain.
        Map<String, List<LinkSpec>> byDomain = new LinkedHashMap<>();
        for (List<Long> group : groups.values()) {
            // Seed from each primary-domain row in the group, then walk the group's links.
            for (long primaryRow : group) {
                String ldom = cell(aRelrec, cRdom, primaryRow);
                if (ldom == null || !ldom.equalsIgnoreCase(aPrimaryDomain)) {
                    continue; // only records of the pivot domain seed links
                }
                // Each pivot-domain record is crossed with every record of its group, including
                // itself and other pivot records. collectLink drops those, so the work grows with
                // the square of the group size.
                for (long relatedRow : group) {
                    collectLink(aRelrec, cRdom, cIdvar, cIdvarval, cStudy, cUsubj, cRelid, aPrimaryDomain,
                            aSelectedRdomains, primaryRow, relatedRow, byDomain);
                }
            }
        }
        // Then join each related domain.
        TableIndex primaryIndex = new TableIndex(aPrimary);
        for (Map.Entry<String, List<LinkSpec>> e : byDomain.entrySet()) {
            joinDomain(e.getKey(), e.getValue(), aPrimary, primaryIndex, aRelatedResolver, aRelatedTables, aOut);
        }
    }

    /**
     * Collects one {@code primary ↔ related} link, bucketing it by its related domain. The link is
     * skipped when the related record belongs to the primary domain, lies outside the selected
     * domains, or either record lacks an {@code IDVAR}.
     */
    private static void collectLink(IDataTable aRelrec, int aCRdom, int aCIdvar, int aCIdvarval, int aCStudy,
                                    int aCUsubj, int aCRelid, String aPrimaryDomain,
                                    @Nullable Set<String> aSelectedRdomains,
                                    long aPrimaryRow, long aRelatedRow, Map<String, List<LinkSpec>> aByDomain) {
        String rdom = cell(aRelrec, aCRdom, aRelatedRow);
        if (rdom == null || rdom.equalsIgnoreCase(aPrimaryDomain)) {
            return; // the related record must be of another domain
        }
        // The selection is compared upper-cased with Locale.ROOT, so callers must pass upper-case
        // codes.
        if (aSelectedRdomains != null && !aSelectedRdomains.contains(rdom.toUpperCase(Locale.ROOT))) {
            return; // outside the selected domains
        }
        String srcIdvar = cell(aRelrec, aCIdvar, aPrimaryRow);
        String tgtIdvar = cell(aRelrec, aCIdvar, aRelatedRow);
        if (srcIdvar == null || tgtIdvar == null) {
            return; // need a usable IDVAR on both sides
        }
        String srcIdvarval = cell(aRelrec, aCIdvarval, aPrimaryRow);
        String tgtIdvarval = cell(aRelrec, aCIdvarval, aRelatedRow);
        // Record-level when both IDVARVALs are populated, otherwise dataset-level.
        boolean recordLevel = isNonBlank(srcIdvarval) && isNonBlank(tgtIdvarval);
        // STUDYID, USUBJID and RELID are taken from the pivot-domain record, not the related one.
        LinkSpec spec = new LinkSpec(rdom, recordLevel, cell(aRelrec, aCStudy, aPrimaryRow),
                cell(aRelrec, aCUsubj, aPrimaryRow), cell(aRelrec, aCRelid, aPrimaryRow), srcIdvar, srcIdvarval,
                tgtIdvar, tgtIdvarval);
        // Buckets are keyed by RDOMAIN exactly as stored. Case variants of one code form separate
        // buckets, each resolved and given its own ordinal.
        aByDomain.computeIfAbsent(rdom, k -> new ArrayList<>()).add(spec);
    }

    /** Joins one related domain from all its links; no mapping when the levels mix. */
    private static void joinDomain(String aRdomain, List<LinkSpec> aSpecs, IDataTable aPrimary,
                                   TableIndex aPrimaryIndex,
                                   Function<String, @Nullable IDataTable> aRelatedResolver,
                                   List<IDataTable> aRelatedTables, List<RelrecPair> aOut) {
        boolean hasRecord = false;
        boolean hasDataset = false;
        for (LinkSpec s : aSpecs) {
            if (s.recordLevel()) {
                hasRecord = true;
            } else {
                hasDataset = true;
            }
        }
        // One level must apply to the whole domain; a mix drops every link to it.
        if (hasRecord && hasDataset) {
            LOGGER.log(System.Logger.Level.INFO,
                    "RELREC relationship for {0} mixes record- and dataset-level links; skipped.", aRdomain);
            return;
        }
        // The resolver is called once per bucket, only after the mixed-level check passes.
        IDataTable target = aRelatedResolver.apply(aRdomain);
        if (target == null) {
            return; // related domain not available
        }
        // Read the size before adding, so the ordinal is the index of the table added next.
        int ordinal = aRelatedTables.size();
        aRelatedTables.add(target);
        TableIndex targetIndex = new TableIndex(target);
        // The set is shared by all links of this domain, so a row pair is emitted once per related
        // table.
        Set<String> seen = new HashSet<>(); // dedupes row pairs reached through several links
        for (LinkSpec s : aSpecs) {
            if (s.recordLevel()) {
                joinRecordLevel(s, ordinal, aPrimary, target, aPrimaryIndex, targetIndex, aOut, seen);
            } else {
                joinDatasetLevel(s, ordinal, aPrimary, target, aPrimaryIndex, targetIndex, aOut, seen);
            }
        }
    }

    /** Record-level: join per record on the {@code IDVAR}/{@code IDVARVAL} values within the subject. */
    private static void joinRecordLevel(LinkSpec aSpec, int aOrdinal, IDataTable aPrimary, IDataTable aTarget,
                                        TableIndex aPrimaryIndex, TableIndex aTargetIndex, List<RelrecPair> aOut,
                                        Set<String> aSeen) {
        String usubj = aSpec.usubj();
        // Without a subject in the link, or without a USUBJID column on both sides, the
        // per-subject indexes cannot be used.
        if (usubj == null || usubj.isBlank() || !aPrimaryIndex.hasUsubj() || !aTargetIndex.hasUsubj()) {
            joinByScan(aSpec, aOrdinal, aPrimary, aTarget, aOut, aSeen); // no subject to index by — fall back to the scan
            return;
        }
        // Record-level specs always have both IDVARVALs non-empty, so normKey cannot return null
        // here.
        String pKey = subjectKey(usubj, Objects.requireNonNull(normKey(aSpec.srcIdvarval())));
        String tKey = subjectKey(usubj, Objects.requireNonNull(normKey(aSpec.tgtIdvarval())));
        // These indexes key on USUBJID and value only, without STUDYID. The scan path also keys on
        // STUDYID.
        List<Long> primaryRows = aPrimaryIndex.bySubject(aSpec.srcIdvar()).get(pKey);
        List<Long> targetRows = aTargetIndex.bySubject(aSpec.tgtIdvar()).get(tKey);
        emitCross(primaryRows, targetRows, aOrdinal, aSpec.relid(), aSpec.rdomain(), aOut, aSeen);
    }

    /**
     * Dataset-level: links rows whose {@code IDVAR} column values match within the same
     * {@code STUDYID} and {@code USUBJID}. A link with a {@code USUBJID} is scanned within that
     * subject; otherwise every subject is joined through the indexes.
     */
    private static void joinDatasetLevel(LinkSpec aSpec, int aOrdinal, IDataTable aPrimary, IDataTable aTarget,
                                         TableIndex aPrimaryIndex, TableIndex aTargetIndex, List<RelrecPair> aOut,
                                         Set<String> aSeen) {
        // A populated USUBJID restricts the join to one subject, which the scan filters for
        // directly. The indexes would cover every subject.
        if (isNonBlank(aSpec.usubj())) {
            joinByScan(aSpec, aOrdinal, aPrimary, aTarget, aOut, aSeen);
            return;
        }
        Map<String, List<Long>> tIndex = aTargetIndex.byStudySubject(aSpec.tgtIdvar());
        for (Map.Entry<String, List<Long>> e : aPrimaryIndex.byStudySubject(aSpec.srcIdvar()).entrySet()) {
            // Subjects present only in the primary table get a null list, which emitCross ignores.
            emitCross(e.getValue(), tIndex.get(e.getKey()), aOrdinal, aSpec.relid(), aSpec.rdomain(), aOut, aSeen);
        }
    }

    /** Emits every primary×target pairing from two row lists, deduplicated against earlier links. */
    private static void emitCross(@Nullable List<Long> aPrimaryRows, @Nullable List<Long> aTargetRows, int aOrdinal,
                                  @Nullable String aRelid, String aRdomain, List<RelrecPair> aOut, Set<String> aSeen) {
        if (aPrimaryRows == null || aTargetRows == null) {
            return;
        }
        for (long pr : aPrimaryRows) {
            for (long tr : aTargetRows) {
                // The key holds only the two rows because the seen set belongs to one related
                // table. A pair reached again through a later link keeps the RELID and RDOMAIN of
                // the first link that emitted it.
                if (aSeen.add(pr + "|" + tr)) {
                    aOut.add(new RelrecPair(pr, aOrdinal, tr, aRelid, aRdomain));
                }
            }
        }
    }

    /**
     * Scans both tables and compares the linking keys, restricted to the link's {@code USUBJID}
     * when it has one. Record level keys on {@code STUDYID}+{@code USUBJID} among the rows matching
     * the {@code IDVARVAL}; dataset level keys on {@code STUDYID}+{@code USUBJID}+{@code IDVAR} value.
     */
    private static void joinByScan(LinkSpec aSpec, int aOrdinal, IDataTable aPrimary, IDataTable aTarget,
                                   List<RelrecPair> aOut, Set<String> aSeen) {
        boolean recordLevel = aSpec.recordLevel();
        String usubjId = aSpec.usubj(); // the link's USUBJID; blank matches every subject
        DataTableMeta tm = aTarget.getMetaData();
        int tStudyIdx = tm.getColumnIndex(STUDYID);
        int tUsubjIdx = tm.getColumnIndex(USUBJID);
        int tIdvarIdx = tm.getColumnIndex(aSpec.tgtIdvar());
        if (tUsubjIdx < 0 || tIdvarIdx < 0) {
            return;
        }
        Map<String, List<Long>> targetIndex = new HashMap<>();
        long tRows = aTarget.getRowCount();
        for (long r = 0; r < tRows; r++) {
            String usubj = nz(cell(aTarget, tUsubjIdx, r));
            // The comparison is exact and case-sensitive. Only a populated link USUBJID filters; a
            // blank one keeps every subject.
            if (isNonBlank(usubjId) && !usubj.equals(usubjId)) {
                continue; // row belongs to another subject
            }
            String idv = cell(aTarget, tIdvarIdx, r);
            if (recordLevel) {
                // At record level, only rows whose IDVAR value normalizes to the link's IDVARVAL
                // take part.
                if (idv == null || !Objects.equals(normKey(idv), normKey(aSpec.tgtIdvarval()))) {
                    continue;
                }
            } else if (idv == null) {
                continue; // dataset level needs a link value
            }
            String base = nz(tStudyIdx >= 0 ? cell(aTarget, tStudyIdx, r) : "") + '\0' + usubj;
            // At record level the value is already fixed by the filter above, so the key is study
            // and subject alone. Every matching primary row then pairs with every matching target
            // row of that subject.
            String key = recordLevel ? base : base + '\0' + normKey(idv);
            targetIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        DataTableMeta pm = aPrimary.getMetaData();
        int pStudyIdx = pm.getColumnIndex(STUDYID);
        int pUsubjIdx = pm.getColumnIndex(USUBJID);
        int pIdvarIdx = pm.getColumnIndex(aSpec.srcIdvar());
        if (pUsubjIdx < 0 || pIdvarIdx < 0) {
            return;
        }
        long pRows = aPrimary.getRowCount();
        for (long r = 0; r < pRows; r++) {
            String usubj = nz(cell(aPrimary, pUsubjIdx, r));
            if (isNonBlank(usubjId) && !usubj.equals(usubjId)) {
                continue;
            }
            String idv = cell(aPrimary, pIdvarIdx, r);
            if (recordLevel) {
                if (idv == null || !Objects.equals(normKey(idv), normKey(aSpec.srcIdvarval()))) {
                    continue;
                }
            } else if (idv == null) {
                continue;
            }
            // This mirrors the target key exactly; both sides must be built the same way or
            // nothing matches.
            String base = nz(pStudyIdx >= 0 ? cell(aPrimary, pStudyIdx, r) : "") + '\0' + usubj;
            String key = recordLevel ? base : base + '\0' + normKey(idv);
            List<Long> matches = targetIndex.get(key);
            if (matches == null) {
                continue;
            }
            for (long targetRow : matches) {
                if (aSeen.add(r + "|" + targetRow)) {
                    aOut.add(new RelrecPair(r, aOrdinal, targetRow, aSpec.relid(), aSpec.rdomain()));
                }
            }
        }
    }

    /**
     * Row indexes over one table, built lazily per column and cached, keyed by subject (and
     * optionally study) plus the normalized column value.
     */
    private static final class TableIndex {
        private final IDataTable table;
        private final int studyIdx;
        private final int usubjIdx;
        /**
         * The two key shapes are cached separately per column, so one column can be indexed both
         * ways without rebuilding.
         */
        private final Map<String, Map<String, List<Long>>> byStudySubjectCol = new HashMap<>();
        private final Map<String, Map<String, List<Long>>> bySubjectCol = new HashMap<>();

        TableIndex(IDataTable aTable) {
            table = aTable;
            DataTableMeta m = aTable.getMetaData();
            studyIdx = m.getColumnIndex(STUDYID);
            usubjIdx = m.getColumnIndex(USUBJID);
        }

        boolean hasUsubj() {
            return usubjIdx >= 0;
        }

        /** Rows keyed {@code STUDYID \0 USUBJID \0 value} on {@code aColumn} (dataset-level joins). */
        Map<String, List<Long>> byStudySubject(String aColumn) {
            return byStudySubjectCol.computeIfAbsent(aColumn, c -> build(c, true));
        }

        /** Rows keyed {@code USUBJID \0 value} on {@code aColumn} (record-level joins). */
        Map<String, List<Long>> bySubject(String aColumn) {
            return bySubjectCol.computeIfAbsent(aColumn, c -> build(c, false));
        }

        private Map<String, List<Long>> build(String aColumn, boolean aWithStudy) {
            Map<String, List<Long>> index = new HashMap<>();
            int colIdx = table.getMetaData().getColumnIndex(aColumn);
            // Without USUBJID no subject-scoped key can be formed, so the index stays empty and
            // nothing joins through it.
            if (colIdx < 0 || usubjIdx < 0) {
                return index; // missing column — empty index
            }
            long rows = table.getRowCount();
            for (long r = 0; r < rows; r++) {
                String v = cell(table, colIdx, r);
                if (v == null) {
                    continue; // no link value
                }
                String vn = Objects.requireNonNull(normKey(v));
                String usubj = cell(table, usubjIdx, r);
                String key = aWithStudy
                        ? studySubjectKey(cell(table, studyIdx, r), usubj, vn)
                        : subjectKey(usubj, vn);
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            return index;
        }
    }

    private static String studySubjectKey(@Nullable String aStudy, @Nullable String aUsubj, String aValueNorm) {
        return nz(aStudy) + '\0' + nz(aUsubj) + '\0' + aValueNorm;
    }

    private static String subjectKey(@Nullable String aUsubj, String aValueNorm) {
        return nz(aUsubj) + '\0' + aValueNorm;
    }

    private static @Nullable String cell(IDataTable aTable, int aCol, long aRow) {
        // A negative index marks an absent optional column and reads as no value.
        if (aCol < 0) {
            return null;
        }
        IDataValue dv = aTable.getColumn(aCol).getDataValue(aRow);
        // Missing or invalid values are treated like absent cells, so they never group, link or
        // match.
        return dv.isMissingOrInvalid() ? null : dv.getValueAsString();
    }

    private static boolean isNonBlank(@Nullable String aValue) {
        // Only null and the empty string count as blank. A whitespace-only value counts as
        // populated here, while nz reduces it to "".
        return aValue != null && !aValue.isEmpty();
    }

    /**
     * Normalizes a value for matching: numerics compare by their {@code double} value so
     * {@code "1"} matches {@code "1.0"}; other values compare verbatim.
     */
    private static @Nullable String normKey(@Nullable String aValue) {
        if (aValue == null) {
            return null;
        }
        try {
            // Double.parseDouble also accepts surrounding whitespace, NaN, Infinity, hex and a
            // trailing d or f. For example, "1" becomes "1.0", "1.50" becomes "1.5" and "1e2"
            // becomes "100.0". Integers above 2^53 lose precision, so two distinct long
            // identifiers can normalize to the same key.
            return Double.toString(Double.parseDouble(aValue));
        } catch (NumberFormatException ex) {
            return aValue;
        }
    }

    private static String nz(@Nullable String aValue) {
        // Null and whitespace-only values both become "", so they build identical keys.
        return aValue == null || aValue.isBlank() ? "" : aValue;
    }
}
