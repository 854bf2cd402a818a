// Stand-in for the Define-XML model/writer library: the model's Decode element of a CodeListItem.
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Decode {

    private List<TranslatedText> translatedTexts;
}
