// Stand-in for the CORE rules engine's metadata provider: what a run uses (study metadata, standard,
// version, CT packages) and the CDISC Library access, null when degraded.
package net.ralsania.cdisc.core.exec;

import java.util.List;

import net.ralsania.cdisc.core.CoreLibraryAccess;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

public record MetadataProvider(
        @Nullable CoreLibraryAccess access,
        @Nullable IMetadataLibrary study,
        @Nullable String standard,
        @Nullable String version,
        List<String> ctPackageIds) {
}
