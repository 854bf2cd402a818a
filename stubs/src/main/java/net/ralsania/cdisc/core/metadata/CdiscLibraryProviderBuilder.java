// Stand-in for the CORE rules engine's builder of a metadata provider backed by the CDISC Library.
package net.ralsania.cdisc.core.metadata;

import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import net.ralsania.cdisc.core.CoreLibraryAccess;
import net.ralsania.cdisc.core.exec.MetadataProvider;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@Setter
@Accessors(fluent = true, chain = true)
public final class CdiscLibraryProviderBuilder {

    @Setter(AccessLevel.NONE)
    private final @Nullable CoreLibraryAccess access;
    private @Nullable IMetadataLibrary study;
    private @Nullable String standard;
    private @Nullable String version;
    private List<String> ctPackageIds = List.of();

    public static CdiscLibraryProviderBuilder from(@Nullable CoreLibraryAccess aAccess) {
        return new CdiscLibraryProviderBuilder(aAccess);
    }

    /** The provider; without library access when none was given. */
    public MetadataProvider buildOrDegraded() {
        return new MetadataProvider(access, study, standard, version, ctPackageIds);
    }
}
