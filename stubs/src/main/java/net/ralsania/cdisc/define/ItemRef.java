// Stand-in for the Define-XML model/writer library: the model's ItemRef element, an ItemGroupDef's
// reference to an ItemDef.
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
@Builder
public class ItemRef {

    private String itemOID;
    private Integer orderNumber;
    private String mandatory;
    private @Nullable Integer keySequence;
    private @Nullable String role;
}
