// Stand-in for the Define-XML model/writer library: the model's Study element (OID,
// GlobalVariables, MetaDataVersions).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Study {

    private String oid;
    private GlobalVariables globalVariables;
    private List<MetaDataVersion> metaDataVersions;
}
