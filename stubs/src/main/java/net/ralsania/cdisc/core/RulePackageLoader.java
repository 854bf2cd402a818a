// Stand-in for the CORE rules engine's rule package reader: reads a rule package JSON file with Jackson.
package net.ralsania.cdisc.core;

import java.io.IOException;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.cdisc.core.model.RulePackage;

public final class RulePackageLoader {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private RulePackageLoader() {
    }

    public static RulePackage load(Path aFile) throws IOException {
        return MAPPER.readValue(aFile.toFile(), RulePackage.class);
    }
}
