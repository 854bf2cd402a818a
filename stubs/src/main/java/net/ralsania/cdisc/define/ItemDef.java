// Stand-in for the Define-XML model/writer library: the model's ItemDef element, one variable; the
// label is written as its Description.
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
@Builder
public class ItemDef {

    private String oid;
    private String name;
    private String dataType;
    private String sasFieldName;
    private @Nullable String label;
    private @Nullable String displayFormat;
    private @Nullable Integer length;
    private @Nullable Integer significantDigits;
    private @Nullable CodeListRef codeListRef;
}
