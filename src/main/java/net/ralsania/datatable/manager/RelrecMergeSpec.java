package net.ralsania.datatable.manager;

import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The RELREC relationships to merge; none means every resolvable one.
 */
@Value
public class RelrecMergeSpec {

    List<Item> relationships;

    /**
     * A related domain, and one relationship of it (RELID) or, without one, all of them.
     */
    @Value
    public static class Item {
        String rdomain;
        @Nullable
        String relid;
    }
}
