// Stand-in for the Define-XML model/writer library: the def:title element of a def:leaf.
package net.ralsania.cdisc.define;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

@Getter
@Setter
public class Title {

    private @Nullable String value;
}
