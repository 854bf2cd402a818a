// Stand-in for the Define-XML model/writer library: the model's CodeListRef element, an ItemDef's
// reference to a CodeList.
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CodeListRef {

    private String codeListOID;
}
