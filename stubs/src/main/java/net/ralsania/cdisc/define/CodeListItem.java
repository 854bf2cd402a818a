// Stand-in for the Define-XML model/writer library: the model's CodeListItem element, a coded
// value with an optional Decode.
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
@Builder
public class CodeListItem {

    private String codedValue;
    private @Nullable Decode decode;
}
