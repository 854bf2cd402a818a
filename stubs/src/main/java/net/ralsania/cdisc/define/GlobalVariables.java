// Stand-in for the Define-XML model/writer library: the model's GlobalVariables element (study
// name, description, protocol name).
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class GlobalVariables {

    private String studyName;
    private String studyDescription;
    private String protocolName;
}
