// Stand-in for the Define-XML model/writer library: a TranslatedText element, a text with its
// xml:lang.
package net.ralsania.cdisc.define;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

@Getter
@Setter
public class TranslatedText {

    private @Nullable String value;
    private @Nullable String lang;
}
