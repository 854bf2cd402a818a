// Stand-in for the Define-XML model/writer library: the model's MetaDataVersion element with its
// ItemGroupDefs, ItemDefs and CodeLists.
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class MetaDataVersion {

    private String oid;
    private String name;
    private String defineVersion;
    private List<ItemGroupDef> itemGroupDefs;
    private List<ItemDef> itemDefs;
    private List<CodeList> codeLists;
}
