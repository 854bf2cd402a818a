/*
 * Runs table operations and gives back new tables: views with filter and order, key-table merges,
 * table comparison, the SUPP, SUPPDM and RELREC merges, transposition, and frequency and
 * descriptive statistics. Each call creates its own helper objects, so the only shared state is
 * the format support set in the constructor. All operations except comparison pass their result
 * through applyFormatCatalog, using the format catalog of the table they were given. Transposition
 * is the longest path. It checks its inputs, builds a base table of distinct by-values, splits the
 * table by the transpose key, and renames each part's columns in parallel. It then merges the
 * parts onto the base and sorts by the by columns if there are any.
 */
package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.lang.System.Logger.Level;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.MetaColumnList;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.FluentListModifier;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.impl.compare.CompareDataTable;
import net.ralsania.datatable.impl.compare.CompareResult;
import net.ralsania.datatable.impl.compare.DataTableComparer;
import net.ralsania.datatable.impl.statistics.StatisticsSupport;
import net.ralsania.datatable.impl.view.NativeOrderView;
import net.ralsania.datatable.impl.view.ViewDataTable;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

/**
 * DataTable-Manager Table Operations Support
 * 
 * SCOPE: DataTable creation.
 * 
 * RESPONSIBILITY: datatable-manager:local only support classes, dealing with table processing.
 */
class TableOperationsSupport {

	/**
	 * Used only by transposeDataTable, to log its progress step by step.
	 */
	private final static System.Logger LOGGER = System.getLogger(TableOperationsSupport.class.getName());

	/**
	 * Shared by every operation below; it reattaches the input table's format catalog to each
	 * result.
	 */
	private final FormatCatalogLoadSupport formats;
	
	TableOperationsSupport(FormatCatalogLoadSupport aFormats) {
		formats = aFormats;
	}
	
	/**
	 * Either aCondition or aOrder may be null; transposeDataTable calls this with a null condition
	 * so that it only sorts.
	 */
	IDataTable updateDataTable(IDataTable aTable, @Nullable ICondition aCondition, 
			@Nullable DataTableOrder aOrder) {
		ViewDataTableSupport vsup = new ViewDataTableSupport();
		IDataTable res = vsup.createViewTableFromBase(aTable, aCondition, aOrder);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

	IDataTable mergeKeyTable(IDataTable aBaseTable, IDataTable aKeyTable,
			String[] aByColumns, String @Nullable [] aKeyColumns) throws NoSuchElementException, IllegalArgumentException {
        // Keeps view column definitions of the base table.
        String[] keyColumns = aKeyColumns;
        // With no key columns given, every key-table column except the by columns is merged, e.g.
        // key table columns A, B, C with by column A give key columns B, C.
        if (CDT.isEmptyOrNull(keyColumns)) {
            MetaColumnList valueCols = MetaColumnList.wrap(aKeyTable).copy();
            valueCols.removeAllForName(aByColumns);
            keyColumns = valueCols.getNames();
        }
        
        // Now do REAL base column establishing ;-)
        DataTableColumnMeta[] baseColumns;
        IDataTableView view;
        IDataTable tbl;
        // A view table is unwrapped so that the merge runs on its underlying table; for a plain
        // table, view and baseColumns stay null and the view rebuild below is skipped.
        if (aBaseTable instanceof ViewDataTable vdtbl) {
            baseColumns = vdtbl.getBaseViewColumns();
            view = vdtbl.getView();
            tbl = vdtbl.getTable();
        } else {
            tbl = aBaseTable;
            baseColumns = null;
            view = null;
        }
        
        ViewDataTableSupport vsup = new ViewDataTableSupport();
		IDataTable mergedTable = vsup.mergeKeyTable(tbl, aKeyTable, aByColumns, keyColumns);
		// Rebuilds the same view over the merged table with the original condition and order; when
		// base view columns exist they are kept as the column set.
		if (view != null) { // If view table, create view table on merged table in same way :-/
		    DataTableMeta m = aBaseTable.getMetaData();
		    if (baseColumns != null) {
		        mergedTable = vsup.createViewTableWithColumns(mergedTable, view, m.getCondition(), m.getOrder(), 
	                    Arrays.stream(baseColumns));
		    } else {
        		mergedTable = vsup.createViewTable(mergedTable, view, m.getCondition(), m.getOrder());
		    }
		}
		
		// The catalog comes from aBaseTable as passed in, not from the unwrapped table.
		return formats.applyFormatCatalog(mergedTable, aBaseTable.getFormatCatalog());
	}
	
	IDataTable compareTables(@NonNull IDataTable aBaseTable, @NonNull IDataTable aCompareTable, 
			String @Nullable [] aByColumns, double aNumericTolerance) {
		// Column names are compared case-sensitively only if both tables are; if either one is
		// not, case is ignored.
		boolean caseSen = aBaseTable.getMetaData().isColumnNameCaseSensitive() && 
				aCompareTable.getMetaData().isColumnNameCaseSensitive();
		CompareConfig cfg = CompareConfig.builder().columnNameCaseSensitive(caseSen).
				keyColumns(aByColumns).numericTolerance(aNumericTolerance).build();
		DataTableComparer comparer = new DataTableComparer(aBaseTable, aCompareTable, cfg);
		CompareResult res = comparer.compare();
		// Unlike the other operations, this result is not passed through applyFormatCatalog;
		// aByColumns may be null and is handed on as the key columns.
		return new CompareDataTable(aBaseTable, aCompareTable, res);
	}

	IDataTable mergeSupplementalVariables(IDataTable aTable, LocalDataTableManager aManager) 
			throws IOException {
		// A new ManagerSupportClinical bound to aManager is created on each call, and the same
		// holds for the two merges below.
		IDataTable res = new ManagerSupportClinical(aManager).mergeSUPP(aTable);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

	IDataTable mergeSupplementalDmVariables(IDataTable aTable, LocalDataTableManager aManager) 
			throws IOException {
		IDataTable res = new ManagerSupportClinical(aManager).mergeSUPPDM(aTable);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

	IDataTable mergeRelrecRelationships(IDataTable aTable, LocalDataTableManager aManager, 
			RelrecMergeSpec aSpec) throws IOException {
		IDataTable res = new ManagerSupportClinical(aManager).mergeRELREC(aTable, aSpec);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

	IDataTable transposeDataTable(@NonNull IDataTable aTable, 
			String @Nullable [] aByColumns, String aTransposeKeyColumn, @Nullable String aLabelColumn, 
			String aPrimaryValueColumn, String @Nullable [] aSecondaryValueColumns
			) throws IOException {
		// Null by columns become an empty array, so the streams and joins below need no null
		// checks and the result has no by grouping.
		final String[] byColumns = aByColumns != null ? aByColumns : new String[0];
		DataTableMeta m = aTable.getMetaData();
		if (CDT.isBlankOrNull(aTransposeKeyColumn)) {
			throw new NoSuchElementException("No transposeKey given!");
		}
		if (CDT.isBlankOrNull(aPrimaryValueColumn)) {
			throw new NoSuchElementException("No primary value column given!");
		}
		{
			// All required columns are gathered first, so that the error message names every
			// missing column at once instead of only the first.
			List<String> columns = new ArrayList<>();
			new FluentListModifier(columns).addAll(byColumns).add(aTransposeKeyColumn).add(aPrimaryValueColumn).
					addIfPresent(aLabelColumn).addAll(aSecondaryValueColumns);
			// getColumnIndex returning a negative value marks a column that is absent from the
			// table.
			String[] mcs = columns.stream().filter(c -> m.getColumnIndex(c) < 0).toArray(String[]::new);
			if (mcs.length > 0) {
				String msg = MessageFormat.format("Following required columns are not contained in table: {0}", 
						String.join(", ", mcs));
				throw new NoSuchElementException(msg);
			}
		}
		// The order is the by columns, then the transpose key, all ascending; each combination
		// must occur at most once, or two rows would land in the same transposed cell.
		DataTableOrder.DataTableOrderBuilder ob = DataTableOrder.builder();
		Arrays.stream(byColumns).forEachOrdered(c -> ob.addOrder(c, OrderDirection.ASCENDING));
		ob.addOrder(aTransposeKeyColumn, OrderDirection.ASCENDING);
		DataTableOrder o = ob.build();

		if (!new DataTableSupport(aTable).isOrderUnique(o)) {
			throw new IOException("Data Table records are not unique by %s and %s".formatted(
					String.join(", ", byColumns), aTransposeKeyColumn));
		}
		
		String tableName = aTable.getMetaData().getName();
		LOGGER.log(Level.DEBUG, "Will transpose %s.".formatted(tableName));
		
		// Create base data frame for result with all required "by" columns
		StatisticsSupport stsup = new StatisticsSupport();
		final IDataTable base;
		// A frequency table over the by columns gives one row per distinct by combination; with no
		// by columns it is built over no columns at all.
		IDataTable fqt = stsup.frequencyTable(aTable, byColumns);
		LOGGER.log(Level.DEBUG, "Created frequency key table with %d rows.".formatted(fqt.getRowCount()));
		LOGGER.log(Level.DEBUG, "Will create base table for transpose." );
		// Only the by columns are kept, so base becomes the row frame that every transposed part
		// is aligned to.
		base = new ViewDataTableSupport().createViewTableWithColumns(fqt, NativeOrderView.INSTANCE, 
				null, null, fqt.getMetaData().getColumns(byColumns));
		LOGGER.log(Level.DEBUG, "Base table created." );

		// Mapper for transposing the exes!
		UnaryOperator<IDataTable> f = t -> mapTransposeValues(base, t, byColumns, 
				aTransposeKeyColumn, aLabelColumn, aPrimaryValueColumn, aSecondaryValueColumns);
		
		// First split table by target!
		LOGGER.log(Level.DEBUG, "Will split %s by %s".formatted(tableName, aTransposeKeyColumn));
		// mapTransposeValues reads the key and label from row 0 of each part, so each split part
		// is expected to hold a single transpose-key value.
		Stream<IDataTable> splitted = new DataTableSupport(aTable).splitTable(aTransposeKeyColumn);
		LOGGER.log(Level.DEBUG, "Will map splitted tables." );
		// toList keeps encounter order even with parallel, so the parts are merged in split order.
		List<IDataTable> tables = splitted.parallel().map(f).toList();
		LOGGER.log(Level.DEBUG, "All %d tables mapped".formatted(tables.size()) );
		List<IDataTable> allTables = new ArrayList<>(tables.size());
		// base goes first, so its by columns lead the merged table.
		allTables.add(base);
		allTables.addAll(tables);
		String orgName = aTable.getMetaData().getName();
		// Example: table T, by column ID and key KEY give the name "T+" and the label "Transposed
		// T by ID and KEY".
		DataTableMeta baseMeta = DataTableMeta.builderFrom(aTable.getMetaData()).
				name(orgName + "+").label("Transposed " + orgName + " by " + String.join(", ", byColumns) + 
				" and " + aTransposeKeyColumn).build();
		LOGGER.log(Level.DEBUG, "Will merge mapped tables." );
		IDataTable mergedTable = new ViewDataTableSupport().mergeTables(baseMeta, allTables);
		LOGGER.log(Level.DEBUG, "Tables merged." );
		// Without by columns there is nothing to sort by, so the merged table is returned as is.
		if (CDT.isEmptyOrNull(byColumns)) {
            LOGGER.log(Level.DEBUG, "No sorting needed. All done." );
			return formats.applyFormatCatalog(mergedTable, aTable.getFormatCatalog());
		} 
		
		LOGGER.log(Level.DEBUG, "Will sort for output." );
		DataTableColumnOrder[] cols = Arrays.stream(byColumns).
				map(DataTableColumnOrder::forColumnName).toArray(DataTableColumnOrder[]::new);
		DataTableOrder newOrder = DataTableOrder.builder().orders(cols).byGroupCount(0).build();
		// Sorting reuses updateDataTable with no condition, and that call already reapplies the
		// catalog once before the final apply.
		IDataTable res = updateDataTable(mergedTable, null, newOrder);
        LOGGER.log(Level.INFO, "Result sorted. All done." );
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}
	
	/**
	 * Renames one split part's columns after its key value. Example: with key HGB, primary column
	 * AVAL becomes HGB, labelled with the label-column value, or with the formatted key when there
	 * is no label column. A secondary column AVALU labelled "Units" becomes HGB_AVALU labelled
	 * "Units (HGB)".
	 */
	private IDataTable mapTransposeValues(IDataTable aBaseTable, IDataTable aData, 
			String[] aByColumns, String aTransposeKeyColumn, @Nullable String aLabelColumn, 
			String aPrimaryValueColumn, String @Nullable [] aSecondaryValueColumns) {
		ViewDataTableSupport vsup = new ViewDataTableSupport();
		DataTableMeta m = aData.getMetaData();
		// Row 0 must exist, so an empty split part fails here.
		String paramcd = aData.getDataValue(0, aTransposeKeyColumn).getValueAsString();
		String param;
		if (aLabelColumn != null) {
			param = aData.getDataValue(0, aLabelColumn).getValueAsString();
		} else {
			param = aData.getFormattedDataValue(0, aTransposeKeyColumn).getFormatted();
		}
		List<DataTableColumnMeta> byCols = Arrays.stream(aByColumns).map(m::getColumn).toList();
		ArrayList<DataTableColumnMeta> ignoreColls = new ArrayList<>();
		if (aLabelColumn != null) {
			ignoreColls.add(m.getColumn(aLabelColumn));
		}
		ignoreColls.add(m.getColumn(aTransposeKeyColumn));
		UnaryOperator<DataTableColumnMeta> updCol = c -> {
			// By columns pass through unchanged so that alignment and merging can match on them.
			if (byCols.contains(c)) {
				return c;
			}
			String name, label;
			// The primary column is matched without regard to case, and a blank label falls back
			// to the column name.
			if (aPrimaryValueColumn.equalsIgnoreCase(c.getName())) {
				name = paramcd;
				label = CDT.isBlankOrNull(param) ? c.getName() : param;
			} else {
				name = paramcd + "_" + c.getName();
				String srcLabel = c.getLabel();
				label = (CDT.isBlankOrNull(srcLabel) ? c.getName() : srcLabel) + " (" + paramcd + ")";
			}
			return DataTableColumnMeta.builderFrom(c).name(name).label(label).build();
		};
		// The key column, and the label column when given, are dropped, because their values are
		// now carried in the new column names.
		Stream<DataTableColumnMeta> dataCols = m.getAllColumns().filter(Predicate.not(ignoreColls::contains));
		// When secondary columns are given, only the by, secondary and primary columns survive;
		// otherwise every remaining column is renamed and kept.
		if (aSecondaryValueColumns != null) {
			List<DataTableColumnMeta> keepCols = new FluentListModifier(new ArrayList<>()).addAll(aByColumns).
					addAll(aSecondaryValueColumns).add(aPrimaryValueColumn).stream().
					map(m::getColumn).toList();			
			dataCols = dataCols.filter(keepCols::contains);
		}
		dataCols = dataCols.map(updCol);
		IDataTable keyTbl = vsup.createViewTableWithColumns(aData, NativeOrderView.INSTANCE, 
				null, null, dataCols);
		// Aligns the part to the base rows on the by columns so that all parts line up for
		// mergeTables.
		IDataTable res = vsup.alignKeyTableForMerge(aBaseTable, keyTbl, Arrays.asList(aByColumns), null);
        LOGGER.log(Level.DEBUG, "Mapping done for %s - %s".formatted(paramcd, param) );
		return res;
	}
	
	IDataTable frequencyTable(IDataTable aTable, String @Nullable[] aByColumns, String... aFreqColumns) {
		// Null or empty by columns use the plain frequency table; otherwise both column lists are
		// resolved to column metadata for the grouped version.
		if (CDT.isEmptyOrNull(aByColumns)) {
			IDataTable res = new StatisticsSupport().frequencyTable(aTable, aFreqColumns);
			return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
		}
		DataTableColumnMeta[] byCols = aTable.getMetaData().getColumns(
				// Double guarded, but cannot be seen
				Objects.requireNonNull(aByColumns)).toArray(DataTableColumnMeta[]::new);
		DataTableColumnMeta[] freqCols = aTable.getMetaData().getColumns(aFreqColumns).toArray(
				DataTableColumnMeta[]::new); 
		IDataTable res = new StatisticsSupport().frequencyTableBy(aTable, byCols, freqCols);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

	IDataTable descriptiveTable(IDataTable aTable, String @Nullable[] aByColumns, String... aValueColumns) {
		// Null by columns are passed straight through, so any null handling is left to
		// descStatTable.
		IDataTable res = new StatisticsSupport().descStatTable(aTable, aByColumns, aValueColumns);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}
	
}
