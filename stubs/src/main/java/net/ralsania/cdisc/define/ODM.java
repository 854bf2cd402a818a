// Stand-in for the Define-XML model/writer library: the model's root, the ODM element of a
// define.xml.
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ODM {

    private String fileOID;
    private String fileType;
    private String odmVersion;
    private String creationDateTime;
    private String sourceSystem;
    private List<Study> studies;
}
