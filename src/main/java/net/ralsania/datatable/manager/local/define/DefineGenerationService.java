package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.ralsania.cdisc.define.DefineXmlBuilder;
import net.ralsania.cdisc.define.DefineXmlPruner;
import net.ralsania.cdisc.define.ODM;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.exporter.DefineMetadataProperties;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.DefineExportPlan;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.provider.dsj.DsjProviderSupplier;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Ties Define-XML generation into dataset export: it gates the export, picks the per-dataset
 * metadata-reference properties for each written dataset, and writes the {@code define.xml} into the
 * target directory.
 *
 * <p>Two paths: (1) the library is backed by a {@code define.xml} file — copy it, relinking the
 * ItemGroups of the written datasets and pruning the others; (2) otherwise —
 * {@link DefineModelBuilder builds} a define model and writes {@code define.xml} via
 * {@link DefineXmlBuilder}.
 */
public final class DefineGenerationService {
  private final IDataTableManager manager;

  /**
   * @param aManager the data manager
   */
  public DefineGenerationService(
      IDataTableManager aManager) {
    manager = aManager;
  }

  /** Returns whether the chosen output format is Dataset-JSON. */
  public static boolean isDataSetJson(
      @Nullable FileInfo aFormat) {
    // Dataset-JSON is recognised by matching the format's UUID against the Dataset-JSON provider's
    // formats.
    return aFormat != null
        && DsjProviderSupplier.FIS.stream().anyMatch(fi -> fi.getUuid().equals(aFormat.getUuid()));
  }

  /**
   * Decides whether a Define-XML export applies and computes each dataset's metadata-reference
   * properties ({@code metadataRef}, study/metadata-version OIDs and per-dataset OIDs).
   *
   * @param aLibrary     the written library
   * @param aOutputFormat the chosen output format
   * @return the plan: applicable when the output format is Dataset-JSON, with per-dataset props
   */
  public DefineExportPlan planDefineExport(IDataTableLibraryRef aLibrary,
      @Nullable FileInfo aOutputFormat) throws IOException {
    if (!isDataSetJson(aOutputFormat)) {
      return DefineExportPlan.notApplicable();
    }
    Map<String, Map<String, String>> byDataset = new LinkedHashMap<>();
    // When a backing define.xml exists it is copied with its own OIDs. Datasets therefore get only
    // the metadataRef and no generated identity.
    if (sourceDefineFile(aLibrary) != null) {
      // define.xml-sourced: datasets reference the written define.xml; no generated identity.
      for (ILibraryMemberRef member : sortedMembers(aLibrary).values()) {
        byDataset.put(member.getName(),
            Map.of(DefineMetadataProperties.METADATA_REF.name(), "define.xml"));
      }
      return new DefineExportPlan(true, byDataset);
    }

    StudyIdentity id = resolveIdentity(aLibrary);
    for (ILibraryMemberRef member : sortedMembers(aLibrary).values()) {
      DataTableMeta md = metaOf(member);
      String name = member.getName();
      Map<String, String> props = new LinkedHashMap<>();
      props.put(DefineMetadataProperties.METADATA_REF.name(), "define.xml");
      props.put(DefineMetadataProperties.STUDY_OID.name(), id.studyOid());
      props.put(DefineMetadataProperties.METADATA_VERSION_OID.name(), id.mdvOid());
      props.put(DefineMetadataProperties.ITEM_OID_PREFIX.name(), OidResolver.itemOidPrefix(name));
      // A generated ItemGroup OID is added only when the dataset's metadata carries none.
      if (!OidResolver.hasSourceItemGroupOid(md)) {
        props.put(DefineMetadataProperties.ITEM_GROUP_OID.name(), OidResolver.itemGroupOid(md, name));
      }
      byDataset.put(name, props);
    }
    return new DefineExportPlan(true, byDataset);
  }

  /**
   * Writes {@code define.xml} into the target directory. Copies a {@code define.xml} source, or
   * generates one from the model.
   *
   * @param aLibrary            the written/source library
   * @param aWrittenDatasetNames the names of the written datasets (used to relink a copied
   *                            {@code define.xml} and to scope the model build)
   * @param aOutputDir          the target directory
   * @param aOutputFormat       the chosen output format (its extension becomes the href extension)
   * @param aCreationDateTime   the ODM {@code CreationDateTime}
   * @return the write result
   */
  public DefineWriteResult writeDefine(IDataTableLibraryRef aLibrary,
      List<String> aWrittenDatasetNames, Path aOutputDir, @Nullable FileInfo aOutputFormat,
      String aCreationDateTime) throws IOException {
    Path target = aOutputDir.resolve("define.xml");
    // Without a format or extension, hrefs default to the "xpt" extension.
    String ext =
        aOutputFormat != null && aOutputFormat.getFileExtension() != null ? aOutputFormat
        .getFileExtension() : "xpt";

    // A backing define.xml takes precedence over generating from the model.
    Path sourceDefine = sourceDefineFile(aLibrary);
    if (sourceDefine != null) {
      copyAndRelink(sourceDefine, aWrittenDatasetNames, ext, target);
      return new DefineWriteResult(DefineWriteResult.Outcome.COPIED, target.toString(), null);
    }

    // Generate from the model.
    StudyIdentity id = resolveIdentity(aLibrary);
    ODM odm = new DefineModelBuilder(manager).build(aLibrary, aWrittenDatasetNames, id.studyOid(),
        id.mdvOid(), id.studyName(), ext, aCreationDateTime);
    try {
      DefineXmlBuilder.of(odm).writeTo(target);
    } catch (ParserConfigurationException | TransformerException e) {
      throw new IOException("Failed to write define.xml: " + e.getMessage(), e);
    }
    return new DefineWriteResult(DefineWriteResult.Outcome.GENERATED, target.toString(), null);
  }

  /**
   * Resolves a backing {@code define.xml} to copy. The metadata library stores it as a
   * {@code file://} URI in {@code SourceUri}; a missing, non-URI or non-{@code file} value cannot be
   * copied, so this returns {@code null} and the caller generates from the model.
   */
  private @Nullable Path sourceDefineFile(IDataTableLibraryRef aLibrary) throws IOException {
    IMetadataLibrary ml = manager.getMetadataLibrary(aLibrary);
    if (ml == null) {
      return null;
    }
    Object src = ml.getMetaValue("SourceUri").orElse(null);
    if (!(src instanceof String s) || s.isBlank()) {
      return null;
    }
    URI uri;
    try {
      uri = URI.create(s);
    } catch (IllegalArgumentException e) {
      return null; // non-URI
    }
    // A plain path has no scheme and also returns null here. Unlike DefineCheckRunner.toLocalPath,
    // only file URIs are accepted.
    if (!"file".equalsIgnoreCase(uri.getScheme())) {
      return null; // jar:/http: etc. are not local files
    }
    try {
      return Path.of(uri);
    } catch (RuntimeException e) {
      return null;
    }
  }

  // ------------------------------------------------------------------
  // define.xml-sourced path: copy + relink
  // ------------------------------------------------------------------

  /**
   * Copies the backing {@code define.xml} to the target, carrying over only the ItemGroups that
   * belong to the datasets actually written, and relinking each surviving ItemGroup's leaf
   * {@code href} to {@code <name>.<ext>}. An unwritten dataset's ItemGroup is removed and its
   * orphans are trimmed via {@link DefineXmlPruner}.
   */
  private void copyAndRelink(Path aSource, List<String> aWrittenDatasetNames, String aExtension,
      Path aTarget) throws IOException {
    // Dataset names are compared lower-cased, so "DM" and "dm" match the same ItemGroup.
    Set<String> written =
        aWrittenDatasetNames.stream().map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    try {
      DefineXmlPruner pruner = DefineXmlPruner.forFile(aSource);
      Document doc = pruner.getDocument();
      Map<String, Element> leafById = leavesById(doc);

      // Remove unwritten ItemGroups (and their orphans via the pruner); relink the written ones.
      List<String> unwritten = new ArrayList<>();
      // The "*" namespace matches ItemGroupDef in any namespace. Removal is deferred until after
      // the loop so this NodeList is not changed while it is being iterated.
      NodeList groups = doc.getElementsByTagNameNS("*", "ItemGroupDef");
      for (int i = 0; i < groups.getLength(); i++) {
        Element ig = (Element) groups.item(i);
        String name = attrIgnoreNs(ig, "Name");
        String oid = attrIgnoreNs(ig, "OID");
        // An ItemGroup that is not written and has no OID is neither relinked nor removed, so it
        // stays in the copy unchanged.
        if (name != null && written.contains(name.toLowerCase(Locale.ROOT))) {
          // Example: Name "DM" with extension "json" relinks the leaf to "dm.json".
          relinkLeaf(ig, leafById, name.toLowerCase(Locale.ROOT) + "." + aExtension);
        } else if (oid != null) {
          unwritten.add(oid);
        }
      }
      // The pruner runs only when at least one ItemGroup must go.
      if (!unwritten.isEmpty()) {
        pruner.removeItemGroups(unwritten.toArray(new String[0])).cascadeOrphans();
      }
      pruner.writeTo(aTarget);
    } catch (ParserConfigurationException | SAXException | TransformerException e) {
      throw new IOException("Failed to copy define.xml: " + e.getMessage(), e);
    }
  }

  /**
   * Sets an ItemGroup's leaf {@code href}. The leaf is located via the ItemGroup's
   * {@code ArchiveLocationID} or, failing that, a nested {@code <leaf>}. The source's {@code xlink}
   * namespace prefix is unknown, so the {@code href} attribute is set by local name (reusing an
   * existing one, else a new {@code xlink:href} in the standard namespace).
   * @param aItemGroup the dataset ItemGroup whose leaf to relink
   * @param aLeafById  leaf elements keyed by ID
   * @param aHref      the new href
   */
  private static void relinkLeaf(Element aItemGroup, Map<String, Element> aLeafById, String aHref) {
    String archiveLocId = attrIgnoreNs(aItemGroup, "ArchiveLocationID");
    Element leaf = archiveLocId != null ? aLeafById.get(archiveLocId) : null;
    if (leaf == null) {
      NodeList kids = aItemGroup.getChildNodes();
      // Only a direct child leaf is considered, and the first one found wins.
      for (int i = 0; i < kids.getLength() && leaf == null; i++) {
        if (kids.item(i) instanceof Element el && "leaf".equals(localName(el))) {
          leaf = el;
        }
      }
    }
    if (leaf != null) {
      setHref(leaf, aHref);
    }
  }

  private static Map<String, Element> leavesById(Document aDoc) {
    Map<String, Element> byId = new LinkedHashMap<>();
    NodeList leaves = aDoc.getElementsByTagNameNS("*", "leaf");
    for (int i = 0; i < leaves.getLength(); i++) {
      Element leaf = (Element) leaves.item(i);
      String id = attrIgnoreNs(leaf, "ID");
      if (id != null) {
        // If leaf IDs repeat, the last leaf with that ID wins.
        byId.put(id, leaf);
      }
    }
    return byId;
  }

  private static void setHref(Element aLeaf, String aHref) {
    NamedNodeMap attrs = aLeaf.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      // The first attribute whose local name is href is updated, whatever its prefix or namespace.
      if ("href".equals(localName(a))) {
        a.setValue(aHref);
        return;
      }
    }
    aLeaf.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", aHref);
  }

  private static @Nullable String attrIgnoreNs(Element aEl, String aLocalName) {
    NamedNodeMap attrs = aEl.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      if (aLocalName.equals(localName(a))) {
        return a.getValue();
      }
    }
    return null;
  }

  private static String localName(Node aNode) {
    String ln = aNode.getLocalName();
    // getLocalName is null for nodes created without namespace awareness. The prefix is then
    // stripped from the qualified name, so "xlink:href" gives "href".
    if (ln != null) {
      return ln;
    }
    String n = aNode.getNodeName();
    int c = n.indexOf(':');
    return c < 0 ? n : n.substring(c + 1);
  }

  // ------------------------------------------------------------------
  // Identity resolution
  // ------------------------------------------------------------------

  private record StudyIdentity(String studyOid, String mdvOid, String studyName) {
  }

  /**
   * Resolves the study and metadata-version identity: source {@code studyOID}/{@code
   * metaDataVersionOID} (the first member carrying them; else {@code null} to derive), and the
   * metadata library name as study name (else {@code "Study"}).
   */
  private StudyIdentity resolveIdentity(IDataTableLibraryRef aLibrary) throws IOException {
    String srcStudy = null;
    String srcMdv = null;
    // Members are scanned in case-insensitive name order. The first member carrying each value
    // supplies it, so the two OIDs may come from different members.
    for (ILibraryMemberRef member : sortedMembers(aLibrary).values()) {
      DataTableMeta md = metaOf(member);
      if (srcStudy == null) {
        srcStudy = OidResolver.metaStr(md, OidResolver.SRC_STUDY_OID);
      }
      if (srcMdv == null) {
        srcMdv = OidResolver.metaStr(md, OidResolver.SRC_MDV_OID);
      }
    }
    IMetadataLibrary ml = manager.getMetadataLibrary(aLibrary);
    String studyName =
        ml != null && ml.getName() != null && !ml.getName().isBlank() ? ml.getName() : "Study";
    String studyOid = OidResolver.studyOid(srcStudy, studyName);
    String mdvOid = OidResolver.metaDataVersionOid(srcMdv, studyOid);
    return new StudyIdentity(studyOid, mdvOid, studyName);
  }

  private Map<String, ILibraryMemberRef> sortedMembers(IDataTableLibraryRef aLibrary)
      throws IOException {
    // Case-insensitive ordering gives a stable member order across calls. Names differing only in
    // case collapse to one entry, and the later member replaces the earlier one.
    Map<String, ILibraryMemberRef> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    manager.getLibraryMembers(aLibrary).forEach(m -> members.put(m.getName(), m));
    return members;
  }

  private DataTableMeta metaOf(ILibraryMemberRef aMember) throws IOException {
    // No extra arguments are passed, only nulls for the two optional parameters.
    return manager.getMetaData(manager.getDataTableRef(aMember, null, null));
  }
}
