package net.ralsania.datatable.manager;

import org.jspecify.annotations.Nullable;

/**
 * How a define.xml was written (copied from the library's own, or generated) and where.
 */
public record DefineWriteResult(Outcome outcome, String path, @Nullable String message) {

    public enum Outcome {
        COPIED, GENERATED
    }
}
