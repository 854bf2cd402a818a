package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalDataTableManager;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * Local (disk-backed) data table manager with the CDISC CORE and Define-XML check hooks. The CORE
 * check runs in-process on the target library's own data tables plus its metadata, both of which the
 * local manager already opens.
 */
public class CoreLocalDataTableManager extends LocalDataTableManager {

    private static final System.Logger LOGGER =
            System.getLogger(CoreLocalDataTableManager.class.getName());

    /**
     * {@inheritDoc} Local metadata is not required: when a metadata library is available it is passed
     * on to build the properties, and — independently of metadata availability — the names of every
     * <em>other</em> library currently open are offered for the reference library. Self is excluded by
     * URI; the names are de-duplicated and sorted case-insensitively.
     */
    @Override
    public List<Property> getCoreCheckProperties(IDataTableLibraryRef aLibrary) throws IOException {
        IMetadataLibrary mdl = null;
        try {
            mdl = getMetadataLibrary(aLibrary);
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.DEBUG,
                    "No metadata library available for CORE properties: " + ex.getMessage());
        }
        URI ownUri = (aLibrary != null) ? URI.create(aLibrary.getUri()) : null;
        List<String> otherNames = streamOpenLibraries()
                .filter(lib -> ownUri == null || !ownUri.equals(lib.getUri()))
                .map(IDataTableLibrary::getName)
                .filter(n -> n != null && !n.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        return CoreCheckProperties.buildFor(mdl, otherNames);
    }

    /**
     * {@inheritDoc} Resolves the unfiltered rule set for the conventional inputs, as labeled options
     * ({@code value} = CORE rule id; label carries the description). Loads the rules from a configured
     * offline rules directory when one is set, otherwise from the CDISC Library API; yields an empty
     * list when the standard or version is not set.
     */
    @Override
    public List<LabeledOption> getCoreCheckRuleOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues) throws IOException {
        return CoreEngineRunner.resolveRuleOptionsForPicker(aCurrentValues);
    }

    /**
     * {@inheritDoc} Offers the target library's own table names as a labeled option picklist
     * ({@code value} = name, label {@code "name - label"}), sorted case-insensitively.
     */
    @Override
    public List<LabeledOption> getCoreCheckTableOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aCurrentValues) throws IOException {
        return getLibraryMembers(aLibrary)
                .map(m -> {
                    String name = m.getName();
                    String label = m.getLabel();
                    String display = (label != null && !label.isBlank()) ? name + " - " + label : name;
                    return new LabeledOption(name, display);
                })
                .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.value(), b.value()))
                .toList();
    }

    /**
     * {@inheritDoc} Drives the in-process CDISC CORE engine against the opened library and returns the
     * report; the report is also attached to the library.
     *
     * <p>When {@link CoreCheckProperties#REFERENCE_LIBRARY} names another open library,
     * {@link #resolveReferenceLibrary(IDataTableLibraryRef, Map)} resolves that library and its
     * datasets are passed to the engine as reference datasets.
     */
    @Override
    public ValidationReport runCoreCheck(IDataTableLibraryRef aLibrary,
            Map<Property, String> aProperties, @Nullable ILoadingProgressListener aProgressListener) throws IOException {
        LocalDataTableLibraryRef ref = asLocalRef(aLibrary);
        IDataTableLibraryRef referenceRef = resolveReferenceLibrary(aLibrary, aProperties);
        ValidationReport report = new CoreEngineRunner(this)
                .run(aLibrary, referenceRef, aProperties, aProgressListener);
        attachLibraryReport(ref.getLibrary(), report);
        return report;
    }

    /**
     * {@inheritDoc} Advertises applicability only for a library whose URI denotes a Define-XML file.
     */
    @Override
    public boolean supportsDefineCheck(IDataTableLibraryRef aLibrary) {
        return aLibrary != null && DefineCheckRunner.isDefineLibrary(aLibrary.getUri());
    }

    /**
     * {@inheritDoc} Runs the Define-XML check on the referenced local {@code define.xml} and returns the
     * findings; the report is also attached to the library.
     */
    @Override
    public ValidationReport runDefineCheck(IDataTableLibraryRef aLibrary,
            Map<Property, String> aProperties) throws IOException {
        LocalDataTableLibraryRef ref = asLocalRef(aLibrary);
        Path defineXml = DefineCheckRunner.toLocalPath(aLibrary.getUri());
        if (defineXml == null) {
            throw new IOException("Not a local define.xml library: " + aLibrary.getUri());
        }
        ValidationReport report = new DefineCheckRunner().run(defineXml);
        attachLibraryReport(ref.getLibrary(), report);
        return report;
    }

    /**
     * Resolves the optional {@link CoreCheckProperties#REFERENCE_LIBRARY} property name to a reference
     * library ref among the open libraries. The target is excluded from the search so a library can
     * never reference itself.
     *
     * @param aPrimary the target library ref, excluded from the reference search; may be {@code null}
     * @param aProperties the property values carrying the reference library name
     * @return the matching reference library ref, or {@code null} when no reference is set
     * @throws IOException if the named library is not among the open libraries
     */
    private @Nullable IDataTableLibraryRef resolveReferenceLibrary(IDataTableLibraryRef aPrimary,
            Map<Property, String> aProperties) throws IOException {
        String refName = CoreCheckProperties.get(aProperties, CoreCheckProperties.REFERENCE_LIBRARY);
        if (refName == null || refName.isBlank()) {
            return null;
        }
        @Nullable URI primaryUri = (aPrimary != null) ? URI.create(aPrimary.getUri()) : null;
        IDataTableLibrary match = streamOpenLibraries()
                .filter(lib -> primaryUri == null || !primaryUri.equals(lib.getUri()))
                .filter(lib -> refName.equals(lib.getName()))
                .findFirst()
                .orElse(null);
        if (match == null) {
            throw new IOException("Reference library not found among open libraries: " + refName);
        }
        // Wrap the resolved open library directly; its metadata is not needed for reference data.
        return LocalDataTableLibraryRef.builder()
                .manager(this)
                .library(match)
                .metaData(null)
                .build();
    }
}
