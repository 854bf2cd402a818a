/*
 * Appends names in a chain to the list it was given. The list is not copied, so each call changes
 * the caller's list. addAll skips a null array and addIfPresent skips a null value, while add
 * appends whatever it gets.
 */
package net.ralsania.datatable.help;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Adds names to a list in a chain.
 */
@RequiredArgsConstructor
public class FluentListModifier {

    private final List<String> list;

    public FluentListModifier addAll(String @Nullable [] aValues) {
        if (aValues != null) {
            list.addAll(Arrays.asList(aValues));
        }
        return this;
    }

    public FluentListModifier add(String aValue) {
        list.add(aValue);
        return this;
    }

    public FluentListModifier addIfPresent(@Nullable String aValue) {
        if (aValue != null) {
            list.add(aValue);
        }
        return this;
    }

    public Stream<String> stream() {
        return list.stream();
    }
}
