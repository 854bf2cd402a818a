package net.ralsania.datatable.io;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * A setting of a dialog: its name, description, kind, default value and choices. A property may
 * depend on another one, whose value then picks its allowed values.
 */
@Builder(toBuilder = true)
@With
public record Property(String name, String description, PropertyType type, @Nullable String defaultValue,
        List<String> allowedValues, boolean editable, @Nullable String dependsOn,
        Map<String, List<String>> conditionalAllowedValues, @Nullable String resolverKey) {

    private static Property of(String aName, String aDescription, PropertyType aType, @Nullable String aDefault,
            @Nullable String aResolverKey) {
        return new Property(aName, aDescription, aType, aDefault, List.of(), true, null, Map.of(), aResolverKey);
    }

    public static Property forString(String aName, String aDescription, String aDefault) {
        return of(aName, aDescription, PropertyType.STRING, aDefault, null);
    }

    public static Property forFile(String aName, String aDescription, String aDefault) {
        return of(aName, aDescription, PropertyType.FILE, aDefault, null);
    }

    public static Property forFiles(String aName, String aDescription, String aDefault) {
        return of(aName, aDescription, PropertyType.FILES, aDefault, null);
    }

    public static Property forDirectory(String aName, String aDescription, String aDefault) {
        return of(aName, aDescription, PropertyType.DIRECTORY, aDefault, null);
    }

    public static Property forInteger(String aName, String aDescription, long aDefault) {
        return of(aName, aDescription, PropertyType.INTEGER, Long.toString(aDefault), null);
    }

    /**
     * A choice of some or all of the values a resolver offers for the key.
     */
    public static Property forSomeOrAllOff(String aName, String aDescription, String aDefault, String aResolverKey) {
        return of(aName, aDescription, PropertyType.SOME_OR_ALL_OFF, aDefault, aResolverKey);
    }
}
