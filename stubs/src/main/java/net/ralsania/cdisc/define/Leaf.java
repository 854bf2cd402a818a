// Stand-in for the Define-XML model/writer library: the model's def:leaf element, the file of a
// dataset (ID, xlink:href, def:title).
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
@Builder
public class Leaf {

    private String id;
    private String href;
    private @Nullable Title title;
}
