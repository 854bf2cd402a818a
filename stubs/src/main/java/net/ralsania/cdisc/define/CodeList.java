// Stand-in for the Define-XML model/writer library: the model's CodeList element with its
// CodeListItems.
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CodeList {

    private String oid;
    private String name;
    private String dataType;
    private String sasFormatName;
    private List<CodeListItem> codeListItems;
}
