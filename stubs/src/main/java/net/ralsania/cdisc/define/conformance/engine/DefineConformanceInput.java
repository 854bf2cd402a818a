// Stand-in for the Define-XML conformance engine: the document a validation runs on.
package net.ralsania.cdisc.define.conformance.engine;

import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.Value;

@Value
public class DefineConformanceInput {

    Path defineXml;

    public static Builder builder(Path aDefineXml) {
        return new Builder(aDefineXml);
    }

    @RequiredArgsConstructor
    public static final class Builder {

        private final Path defineXml;

        public DefineConformanceInput build() {
            return new DefineConformanceInput(defineXml);
        }
    }
}
