// Stand-in for the CORE rules engine's builder of a metadata provider backed by the CDISC Library.
package net.ralsania.cdisc.core.metadata;

import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.ralsania.cdisc.core.CoreLibraryAccess;
import net.ralsania.cdisc.core.exec.MetadataProvider;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class CdiscLibraryProviderBuilder {

    private final @Nullable CoreLibraryAccess access;
    private @Nullable IMetadataLibrary study;
    private @Nullable String standard;
    private @Nullable String version;
    private List<String> ctPackageIds = List.of();

    public static CdiscLibraryProviderBuilder from(@Nullable CoreLibraryAccess aAccess) {
        return new CdiscLibraryProviderBuilder(aAccess);
    }

    public CdiscLibraryProviderBuilder study(IMetadataLibrary aStudy) {
        study = aStudy;
        return this;
    }

    public CdiscLibraryProviderBuilder standard(String aStandard) {
        standard = aStandard;
        return this;
    }

    public CdiscLibraryProviderBuilder version(String aVersion) {
        version = aVersion;
        return this;
    }

    public CdiscLibraryProviderBuilder ctPackageIds(List<String> aCtPackageIds) {
        ctPackageIds = List.copyOf(aCtPackageIds);
        return this;
    }

    /** The provider; without library access when none was given. */
    public MetadataProvider buildOrDegraded() {
        return new MetadataProvider(access, study, standard, version, ctPackageIds);
    }
}
