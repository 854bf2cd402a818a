package net.ralsania.datatable.manager;

import java.util.Map;

/**
 * Whether an export writes a define.xml, and the properties of each dataset (by name).
 */
public record DefineExportPlan(boolean applicable, Map<String, Map<String, String>> byDataset) {

    public static DefineExportPlan notApplicable() {
        return new DefineExportPlan(false, Map.of());
    }
}
