// Stand-in for the Define-XML model/writer library: the model's ItemGroupDef element, one dataset;
// clazz is def:Class.
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
@Builder
public class ItemGroupDef {

    private String oid;
    private String name;
    private String sasDatasetName;
    private String repeating;
    private @Nullable String archiveLocationID;
    private List<ItemRef> itemRefs;
    private @Nullable Leaf leaf;
    private @Nullable String purpose;
    private @Nullable String structure;
    private @Nullable String clazz;
    private @Nullable String label;
    private @Nullable Description description;
}
