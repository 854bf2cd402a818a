package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.CalculatedColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.impl.view.DataTableViewBuffer;
import net.ralsania.datatable.impl.view.NativeOrderView;
import net.ralsania.datatable.impl.view.ViewDataTable;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.io.MergeTableNaming;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

public class ManagerSupportClinical {
	private final static System.Logger LOGGER=System.getLogger(ManagerSupportClinical.class.getName());

	private static final String STUDYID = "STUDYID";
	private static final String USUBJID = "USUBJID";
	private static final String IDVARVAL = "IDVARVAL";
	private static final String DOMAIN = "DOMAIN";	
	private final LocalDataTableManager manager;

	public ManagerSupportClinical(LocalDataTableManager aManager) {
		manager=aManager;		
	}

	public IDataTable mergeSUPP(IDataTable aTable) throws IOException {
		List<IDataTableColumn> tblCols = aTable.getColumns(new String[] {STUDYID, USUBJID, DOMAIN}).toList();
		if (tblCols.size()!=3) throw new IOException("Not all required columns found in table. Required are: STUDYID, USUBJID, DOMAIN.");
		
		final IDataTable origTable = aTable;
		DataTableColumnMeta[] baseColumns=null;
		IDataTableView  view = null;
		if (aTable instanceof ViewDataTable vdtbl) {
			baseColumns=vdtbl.getBaseViewColumns();
			view=vdtbl.getView();
			aTable=vdtbl.getTable();
		}		
		IDataValue dvDomain = aTable.getDataValue(0, DOMAIN);
		String name = dvDomain.getValueAsString();
		var suppname = "SUPP"+name;
		LOGGER.log(System.Logger.Level.INFO,"Found domain {0}, will search for {1}",name,suppname);
		var keyTableURI = getUriForMergeTable(aTable,suppname);

		LOGGER.log(System.Logger.Level.INFO,"Will load {0} from {1}.",suppname,keyTableURI);
		IDataTable keyTbl = manager.getDataTable(keyTableURI, null, null);		
					
		final var baseTable = aTable;
					
		List<IDataTable> allTables = new DataTableSupport(keyTbl)					
				.splitTable(new String[] {"RDOMAIN","IDVAR","QNAM"})
				.filter(t->t.getDataValue(0, "RDOMAIN").equals(dvDomain))				
				.map(t->mapSuppAndAllign(t,baseTable))				
				.toList();
		
		allTables=new ArrayList<>(allTables);
		allTables.add(0, aTable);
		
		
		ViewDataTableSupport vsup = new ViewDataTableSupport();
       
		IDataTable mergedTable = vsup.mergeTables(null, allTables);
   	 if (view!=null) {
   		 DataTableMeta m = origTable.getMetaData();
   		 if (baseColumns!=null)
   			 mergedTable=vsup.createViewTableWithColumns(mergedTable,view,m.getCondition(),m.getOrder(),Arrays.stream(baseColumns));
   		 else
   			 mergedTable=vsup.createViewTable(mergedTable,view,m.getCondition(),m.getOrder());
   	 }				
		return mergedTable;
	}

	public IDataTable mergeSUPPDM(IDataTable aTable) throws IOException {
		List<IDataTableColumn> tblCols = aTable.getColumns(new String[] {STUDYID, USUBJID}).toList();
		if (tblCols.size()!=2) throw new IOException("Not all required columns found in table. Required are: STUDYID, USUBJID.");
		
		final IDataTable origTable = aTable;
		DataTableColumnMeta[] baseColumns=null;
		IDataTableView  view = null;
		if (aTable instanceof ViewDataTable vdtbl) {
			baseColumns=vdtbl.getBaseViewColumns();
			view=vdtbl.getView();
			aTable=vdtbl.getTable();
		}
		var suppname = "SUPPDM";
		var keyTableURI = getUriForMergeTable(aTable,suppname);

		LOGGER.log(System.Logger.Level.INFO,"Will load {0} from {1}.",suppname,keyTableURI);
		IDataTable keyTbl = manager.getDataTable(keyTableURI, null, null);		
					
		final var baseTable = aTable;
					
		List<IDataTable> allTables = new DataTableSupport(keyTbl)					
				.splitTable("QNAM")
				.map(t->mapSuppDmAndAllign(t,baseTable))				
				.toList();
		
		allTables=new ArrayList<>(allTables);
		allTables.add(0, aTable);		
		ViewDataTableSupport vsup = new ViewDataTableSupport();       
		IDataTable mergedTable = vsup.mergeTables(null, allTables);
   	 if (view!=null) {
   		 DataTableMeta m = origTable.getMetaData();
   		 if (baseColumns!=null)
   			 mergedTable=vsup.createViewTableWithColumns(mergedTable,view,m.getCondition(),m.getOrder(),Arrays.stream(baseColumns));
   		 else
   			 mergedTable=vsup.createViewTable(mergedTable,view,m.getCondition(),m.getOrder());
   	 }				
		return mergedTable;
	}

	/**
	 * Left-join merge of {@code RELREC} into the current domain. Every base row is
	 * kept; the relationships resolved by {@link RelrecRelationshipResolver} are used
	 * to append the columns of the related-domain records. Multiple matches produce
	 * multiple output rows; no match leaves the related columns missing.
	 * <p>
	 * Related domains are loaded lazily through the resolver callback; a missing
	 * {@code RELREC} or related domain is logged and skipped. When nothing can be
	 * merged, the given table is returned unchanged. A view is merged over its view rows and
	 * then gets its condition, order and columns (with the related columns) back.
	 *
	 * @throws IOException when required columns are missing
	 */
	public IDataTable mergeRELREC(IDataTable aTable, RelrecMergeSpec aSpec) throws IOException {
		List<IDataTableColumn> tblCols = aTable.getColumns(new String[] {STUDYID, USUBJID, DOMAIN}).toList();
		if (tblCols.size()!=3) throw new IOException("Not all required columns found in table. Required are: STUDYID, USUBJID, DOMAIN.");

		final IDataTable origTable = aTable;
		ViewDataTableSupport vsup = new ViewDataTableSupport();
		IDataTable base = (aTable instanceof ViewDataTable vdtbl) ? vsup.createViewTable(vdtbl.getTable(), vdtbl.getView(), null, null) : aTable;
		if (base.getRowCount()<=0) return origTable;
		IDataValue domainValue = base.getDataValue(0, DOMAIN);
		if (domainValue.isMissingOrInvalid()) return origTable;
		String domain = domainValue.getValueAsString();

		URI relrecUri = getUriForMergeTable(base,"RELREC");
		IDataTable relrec;
		try {
			relrec = manager.getDataTable(relrecUri, null, null);
		} catch (IOException ex) {
			LOGGER.log(System.Logger.Level.INFO,"RELREC dataset not available ({0}): {1}",relrecUri,ex.getMessage());
			return origTable;
		}

		// related domains are opened lazily through the resolver callback, each one
		// at most once
		Map<String,IDataTable> resolvedDomains=new HashMap<>();
		Set<String> attemptedDomains=new HashSet<>();
		Function<String,@Nullable IDataTable> relatedResolver=rdom->{
			if (attemptedDomains.add(rdom)) {
				IDataTable t=loadRelatedDomainQuietly(base,rdom);
				if (t!=null) resolvedDomains.put(rdom,t);
			}
			return resolvedDomains.get(rdom);
		};

		// when the merge is restricted to an explicit selection, the resolver is
		// limited to the selected related domains
		RelrecRelationshipResolver.RelrecPairing pairing=RelrecRelationshipResolver.resolve(relrec,base,domain,relatedResolver,selectedRdomains(aSpec));
		List<RelrecRelationshipResolver.RelrecPair> pairs=filterToSelection(pairing.pairs(),aSpec);
		if (pairs.isEmpty())
			return origTable;
		IDataTable mergedTable = buildExpandedMerge(base,pairing.relatedTables(),pairs);
		if (origTable instanceof ViewDataTable vdtbl) {
			DataTableMeta m = origTable.getMetaData();
			DataTableColumnMeta[] baseColumns=vdtbl.getBaseViewColumns();
			if (baseColumns!=null)
				mergedTable=vsup.createViewTableWithColumns(mergedTable,NativeOrderView.INSTANCE,m.getCondition(),m.getOrder(),
						Stream.concat(Arrays.stream(baseColumns),Arrays.stream(mergedTable.getMetaData().getColumns()).skip(base.getMetaData().getColumnCount())));
			else
				mergedTable=vsup.createViewTable(mergedTable,NativeOrderView.INSTANCE,m.getCondition(),m.getOrder());
		}
		return mergedTable;
	}

	/**
	 * Loads a related-domain table, returning {@code null} (and logging) when it
	 * cannot be loaded.
	 */
	private @Nullable IDataTable loadRelatedDomainQuietly(IDataTable aBase, String aRdomain) {
		try {
			URI uri=getUriForMergeTable(aBase,aRdomain);
			return manager.getDataTable(uri,null,null);
		} catch (IOException ex) {
			LOGGER.log(System.Logger.Level.INFO,"Related domain {0} not available for RELREC merge: {1}",aRdomain,ex.getMessage());
			return null;
		}
	}

	/**
	 * When a {@link RelrecMergeSpec} with relationships is supplied, only the claimed
	 * relationships are kept; a {@code null} or empty spec means "merge everything resolvable".
	 */
	private static List<RelrecRelationshipResolver.RelrecPair> filterToSelection(List<RelrecRelationshipResolver.RelrecPair> aPairs, RelrecMergeSpec aSpec) {
		if (aSpec==null || aSpec.getRelationships().isEmpty()) return aPairs;
		Set<String> exact=new HashSet<>();
		Set<String> wholeDomains=new HashSet<>();
		for (RelrecMergeSpec.Item it:aSpec.getRelationships()) {
			if (it.getRelid()==null || it.getRelid().isBlank()) wholeDomains.add(upper(it.getRdomain()));
			else exact.add(selectionKey(it.getRdomain(),it.getRelid()));
		}
		return aPairs.stream()
				.filter(p->wholeDomains.contains(upper(p.rdomain()))||exact.contains(selectionKey(p.rdomain(),p.relid())))
				.toList();
	}

	/**
	 * Collects the upper-cased related domains the caller claims to merge. A {@code null}
	 * return means "no pre-filtering, consider every related domain" (when no
	 * {@link RelrecMergeSpec} or no relationships are given).
	 */
	private static @Nullable Set<String> selectedRdomains(@Nullable RelrecMergeSpec aSpec) {
		if (aSpec==null || aSpec.getRelationships().isEmpty()) return null;
		Set<String> out=new HashSet<>();
		for (RelrecMergeSpec.Item it:aSpec.getRelationships())
			out.add(upper(it.getRdomain()));
		return out;
	}

	private static String selectionKey(String aRdomain, @Nullable String aRelid) {
		return upper(aRdomain)+"\u0000"+nz(aRelid);
	}

	private static String upper(@Nullable String aValue) {
		return aValue==null?"":aValue.toUpperCase(Locale.ROOT);
	}

	private IDataTable buildExpandedMerge(IDataTable aBase, List<IDataTable> aRelatedTables, List<RelrecRelationshipResolver.RelrecPair> aPairs) {
		long baseRows=aBase.getRowCount();
		// only the related domains that produce at least one pair are carried over into
		// the merge
		LinkedHashSet<Integer> usedOrdinals=new LinkedHashSet<>();
		Map<Integer,String> ordinalRdomain=new HashMap<>();
		// primary row -> ordinal -> related rows
		Map<Long,Map<Integer,List<Long>>> matchesByPrimary=new HashMap<>();
		for (RelrecRelationshipResolver.RelrecPair p:aPairs) {
			usedOrdinals.add(p.relatedOrdinal());
			ordinalRdomain.putIfAbsent(p.relatedOrdinal(),p.rdomain());
			matchesByPrimary
				.computeIfAbsent(p.primaryRow(),l->new HashMap<>())
				.computeIfAbsent(p.relatedOrdinal(),ord->new ArrayList<>())
				.add(p.relatedRow());
		}

		List<Integer> ordinals=new ArrayList<>(usedOrdinals);
		int domainCount=ordinals.size();
		List<Long> outPrimary=new ArrayList<>();
		List<List<Long>> outRelated=new ArrayList<>(domainCount);
		for (int k=0;k<domainCount;k++) outRelated.add(new ArrayList<>());

		for (long p=0;p<baseRows;p++) {
			Map<Integer,List<Long>> perDomain=matchesByPrimary.get(p);
			int rowsForP=1;
			if (perDomain!=null)
				for (int ord:ordinals) {
					List<Long> l=perDomain.get(ord);
					if (l!=null)
						rowsForP=Math.max(rowsForP,l.size());
				}
			for (int i=0;i<rowsForP;i++) {
				outPrimary.add(p);
				for (int k=0;k<domainCount;k++) {
					List<Long> l=perDomain==null?null:perDomain.get(ordinals.get(k));
					outRelated.get(k).add(l!=null && i<l.size()?l.get(i):-1L);
				}
			}
		}

		// merged column set: Base and carried-over Related columns, with RDOMAIN_
		// prefixed related names in case a name clashes (STUDYID/USUBJID/DOMAIN excluded
		// from related columns)
		boolean caseSensitive=aBase.getMetaData().isColumnNameCaseSensitive();
		Set<String> usedNames=new HashSet<>();
		aBase.getMetaData().getAllColumns().forEach(cm->usedNames.add(nameKey(cm.getName(),caseSensitive)));

		List<IDataTable> mergeParts=new ArrayList<>();
		mergeParts.add(new ViewDataTable(aBase,new DataTableViewBuffer(toBuffer(outPrimary,0,baseRows-1)),null,null));
		for (int k=0;k<domainCount;k++) {
			int ordinal=ordinals.get(k);
			IDataTable target=aRelatedTables.get(ordinal);
			IDataBufferNumeric tgtMap=toBuffer(outRelated.get(k),-1,target.getRowCount()-1);
			List<DataTableColumnMeta> cols=buildRelatedColumns(target,Objects.requireNonNull(ordinalRdomain.get(ordinal),"rdomain for ordinal"),usedNames,caseSensitive);
			mergeParts.add(new ViewDataTable(target,new DataTableViewBuffer(tgtMap),null,null,cols.stream()));
		}
		return new ViewDataTableSupport().mergeTables(null,mergeParts);
	}

	private static IDataBufferNumeric toBuffer(List<Long> aValues, long aMin, long aMax) {
		IDataBufferNumeric buf=DataBufferFactory.get().createForRange(aMin,Math.max(aMin,aMax));
		buf.setExpectedSize(aValues.size());
		aValues.forEach(buf::addValue);
		return buf;
	}

	private static List<DataTableColumnMeta> buildRelatedColumns(IDataTable aTarget, String aRdomain, Set<String> aUsedNames, boolean aCaseSensitive) {
		DataTableMeta tm=aTarget.getMetaData();
		List<DataTableColumnMeta> cols=new ArrayList<>();
		int colCount=tm.getColumnCount();
		for (int src=0;src<colCount;src++) {
			DataTableColumnMeta cm=tm.getColumn(src);
			String name=cm.getName();
			if (STUDYID.equalsIgnoreCase(name) || USUBJID.equalsIgnoreCase(name) || DOMAIN.equalsIgnoreCase(name))
				continue;
			String finalName=resolveColumnName(name,aRdomain,aUsedNames,aCaseSensitive);
			aUsedNames.add(nameKey(finalName,aCaseSensitive));
			cols.add(DataTableColumnMeta.builderFrom(cm).name(finalName).build());
		}
		return cols;
	}

	private static String resolveColumnName(String aName, String aRdomain, Set<String> aUsedNames, boolean aCaseSensitive) {
		if (!aUsedNames.contains(nameKey(aName,aCaseSensitive)))
			return aName;
		String prefixed=aRdomain+"_"+aName;
		if (!aUsedNames.contains(nameKey(prefixed,aCaseSensitive)))
			return prefixed;
		for (int i=2;;i++) {
			String candidate=prefixed+"_"+i;
			if (!aUsedNames.contains(nameKey(candidate,aCaseSensitive)))
				return candidate;
		}
	}

	private static String nameKey(String aName, boolean aCaseSensitive) {
		return aCaseSensitive?aName:aName.toLowerCase(Locale.ROOT);
	}

	private static String nz(@Nullable String aValue) {
		return aValue==null?"":aValue;
	}

	/**
	 * Map a supplemental data table (SUPPDM) to the current domain. Steps: 
	 * <ol>
	 * <li>Rename QVAL to the QNAM name with the QLABEL label</li>
	 * <li>Align with base table (to get correct row order)</li>
	 * </ol>
	 * @param aSuppData supplemental data table
	 * @param aBaseTable domain base table
	 * @return mapped table
	 */
	private IDataTable mapSuppDmAndAllign(IDataTable aSuppData, IDataTable aBaseTable){
		ViewDataTableSupport vsup = new ViewDataTableSupport();
		DataTableMeta m = aSuppData.getMetaData();
				
		String qVarName = aSuppData.getDataValue(0, "QNAM").getValueAsString();
		String qVarLabel = aSuppData.getDataValue(0, "QLABEL").getValueAsString();

		//reduce columns
		DataTableColumnMeta[] cols = m.getColumns(new String[] {"QVAL", STUDYID, USUBJID}).toArray(DataTableColumnMeta[]::new);
		//rename qval to the variable's name
		cols[0]=DataTableColumnMeta.builderFrom(cols[0]).name(qVarName).label(qVarLabel).build();
		
		//create structure only view
		IDataTable structTable=vsup.createViewTableWithColumns(aSuppData,NativeOrderView.INSTANCE,null,null,Arrays.stream(cols));
		//align with base table for later join
		return vsup.alignKeyTableForMerge(aBaseTable, structTable,List.of(STUDYID,USUBJID),null);
	}

	/**
	 * Map a supplemental data table (SUPP_XX) to the current domain. Steps: 
	 * <ol>
	 * <li>Adjust type of IDVARVAL to the type of the IDVAR column in the base table</li>
	 * <li>Rename IDVARVAL to the IDVAR name of the base table</li>
	 * <li>Rename QVAL to the QNAM name with the QLABEL label</li>
	 * <li>Align with base table (to get correct row order)</li>
	 * </ol> 
	 * @param aSuppData supplemental data table
	 * @param aBaseTable domain base table
	 * @return mapped table
	 * @throws NoSuchElementException 
	 */
	private IDataTable mapSuppAndAllign(IDataTable aSuppData, IDataTable aBaseTable) throws NoSuchElementException {
		ViewDataTableSupport vsup = new ViewDataTableSupport();
		DataTableMeta m = aSuppData.getMetaData();
		
		String idVarName = aSuppData.getDataValue(0, "IDVAR").getValueAsString();		
		String qVarName = aSuppData.getDataValue(0, "QNAM").getValueAsString();
		String qVarLabel = aSuppData.getDataValue(0, "QLABEL").getValueAsString();

		//check, if base table type of id var differs from supp table
		DataTableColumnMeta orgIdVar = aBaseTable.getMetaData().getColumn(idVarName);
		DataTableColumnMeta suppIdVar = aSuppData.getMetaData().getColumn(IDVARVAL);
		if (orgIdVar.getType()!=suppIdVar.getType()) {
			// Map and convert IDVARVAL type
			int calcColIdx = aSuppData.getMetaData().getColumnIndex(IDVARVAL);
			CalculatedColumn calcCol = CalculatedColumn.createFor(0, aSuppData, calcColIdx, orgIdVar.getType());
			//remap the supp table with correct type
			IDataTable t1 = vsup.createViewTableWithColumns(aSuppData,NativeOrderView.INSTANCE, null, null, m.getColumns(new String[] {"QVAL", STUDYID, USUBJID}));
			DataTableColumnMeta t2cm = aSuppData.getMetaData().getColumn(IDVARVAL);
			t2cm=DataTableColumnMeta.builderFrom(t2cm).index(0).type(orgIdVar.getType()).nativeType(orgIdVar.getNativeType()).build();
			DataTableMeta t2m = DataTableMeta.builderFrom(aSuppData.getMetaData()).setColumns(new DataTableColumnMeta[] {t2cm}).build();
			//using merge for join
			aSuppData = vsup.mergeTables(null, List.of(t1,new ColumnCachedDataTable(t2m, new IDataTableColumn[] {calcCol})));
			m=aSuppData.getMetaData();
		}

		//reduce columns
		DataTableColumnMeta[] cols = m.getColumns(new String[] {"QVAL", STUDYID, USUBJID, IDVARVAL}).toArray(DataTableColumnMeta[]::new);
		//rename IDVARVAL to VariableName
		cols[3]=DataTableColumnMeta.builderFrom(cols[3]).name(idVarName).label("").build();
		//rename qval to the variable's name
		cols[0]=DataTableColumnMeta.builderFrom(cols[0]).name(qVarName).label(qVarLabel).build();
		
		//create structure only view
		IDataTable structTable=vsup.createViewTableWithColumns(aSuppData,NativeOrderView.INSTANCE,null,null,Arrays.stream(cols));
		//align with base table for later join
		return vsup.alignKeyTableForMerge(aBaseTable, structTable,List.of(STUDYID,USUBJID,idVarName),null);
	}

	protected URI getUriForMergeTable(IDataTable aTable, String aMergeTableName) throws IOException {
		if (aTable instanceof ViewDataTable vdtbl) aTable=vdtbl.getTable();
		return MergeTableNaming.sibling(aTable.getMetaData().getTableURI(), aMergeTableName);
	}   
}
