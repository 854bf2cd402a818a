// Stand-in for the CORE rules engine's validator: a finding per row where a rule's Check holds, for
// the rules whose Scope includes the dataset's domain. Runs sequentially; provider, threads and URI unused.
package net.ralsania.cdisc.core.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Singular;

import net.ralsania.cdisc.core.exec.MetadataProvider;
import net.ralsania.cdisc.core.model.Rule;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

@Builder(builderClassName = "Builder")
public final class LibraryValidator {

    private static final Set<String> OPERATORS = Set.of("empty", "non_empty", "equal_to", "not_equal_to");

    private final @Nullable MetadataProvider provider;
    @Builder.Default
    private final List<Rule> rules = List.of();
    private final boolean sequential;
    private final int ruleThreads;
    /** Findings per rule and dataset are capped when this is positive. */
    private final @Nullable Integer maxErrorsPerRule;
    private final @Nullable DatasetListener datasetListener;
    private final @Nullable String libraryUri;
    @Singular
    private final List<Dataset> targets;
    @Singular
    private final List<Dataset> references;

    /** Hears each dataset once it is checked. */
    @FunctionalInterface
    public interface DatasetListener {
        void datasetChecked(int aProcessed, int aTotal, String aDomain, long aRows);
    }

    private record Dataset(String domain, @Nullable String fileName, Supplier<IDataTable> table) {
    }

    public static final class Builder {

        public Builder targetDataset(String aDomain, @Nullable String aFileName, Supplier<IDataTable> aTable) {
            return target(new Dataset(aDomain, aFileName, aTable));
        }

        public Builder referenceDataset(String aDomain, Supplier<IDataTable> aTable) {
            return reference(new Dataset(aDomain, null, aTable));
        }

        public ValidationReport validate() {
            return build().validate();
        }
    }

    public ValidationReport validate() {
        references.forEach(r -> r.table().get());
        final List<ValidationReportMember> members = new ArrayList<>();
        final List<SkippedRuleEntry> skipped = new ArrayList<>();
        for (Dataset target : targets) {
            final IDataTable table = target.table().get();
            final List<ValidationFinding> findings = new ArrayList<>();
            for (Rule rule : rules) {
                if (inScope(rule, target.domain())) {
                    check(rule, target.domain(), table, findings, skipped);
                }
            }
            members.add(ValidationReportMember.builder().domain(target.domain()).fileName(target.fileName())
                    .findings(findings).build());
            if (datasetListener != null) {
                datasetListener.datasetChecked(members.size(), targets.size(), target.domain(),
                        table.getRowCount());
            }
        }
        return ValidationReport.builder().members(members).skippedRules(skipped).build();
    }

    /** No Scope, no Include or an Include of "ALL" covers every domain. */
    private static boolean inScope(Rule aRule, String aDomain) {
        final Rule.Scope scope = aRule.getScope();
        final List<String> include = scope == null || scope.domains() == null ? null
                : scope.domains().include();
        return include == null
                || include.stream().anyMatch(d -> "ALL".equalsIgnoreCase(d) || aDomain.equalsIgnoreCase(d));
    }

    private void check(Rule aRule, String aDomain, IDataTable aTable, List<ValidationFinding> aFindings,
            List<SkippedRuleEntry> aSkipped) {
        final String coreId = aRule.getCore() != null && aRule.getCore().getId() != null
                ? aRule.getCore().getId() : aRule.getId();
        final Rule.Check check = aRule.getCheck();
        final List<Rule.Condition> conditions = check == null ? List.of() : check.conditions();
        final List<String> names = conditions.stream().map(Rule.Condition::name).distinct().toList();
        final String missing = names.stream().filter(n -> !aTable.getMetaData().containsColumn(n))
                .collect(Collectors.joining(", "));
        final String reason = conditions.isEmpty()
                || !conditions.stream().allMatch(c -> c.operator() != null && OPERATORS.contains(c.operator()))
                ? "unsupported check" : missing.isEmpty() ? null : "missing columns: " + missing;
        if (reason != null) {
            aSkipped.add(SkippedRuleEntry.builder().coreId(coreId).dataset(aDomain).reason(reason).build());
            return;
        }
        final String message = aRule.getOutcome() != null ? aRule.getOutcome().message() : null;
        final int max = maxErrorsPerRule != null ? maxErrorsPerRule : 0;
        int found = 0;
        for (long row = 0; row < aTable.getRowCount() && (max <= 0 || found < max); row++) {
            final long r = row;
            final Predicate<Rule.Condition> holds = c -> holds(c, aTable.getDataValue(r, c.name()));
            if (check.matchesAny() ? conditions.stream().anyMatch(holds) : conditions.stream().allMatch(holds)) {
                aFindings.add(ValidationFinding.builder().source("CORE").ruleId(coreId)
                        .kind(FindingKind.RULE_VIOLATION).severity(Severity.ERROR).message(message)
                        .variableNames(names).build());
                found++;
            }
        }
    }

    private static boolean holds(Rule.Condition aCondition, IDataValue aValue) {
        return switch (aCondition.operator()) {
            case "empty" -> aValue.isMissingOrInvalid();
            case "non_empty" -> !aValue.isMissingOrInvalid();
            case "equal_to" -> aValue.getValueAsString().equals(Objects.toString(aCondition.value(), null));
            default -> !aValue.getValueAsString().equals(Objects.toString(aCondition.value(), null)); // not_equal_to
        };
    }
}
