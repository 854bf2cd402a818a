package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ralsania.cdisc.define.conformance.engine.DefineConformanceEngine;
import net.ralsania.cdisc.define.conformance.engine.DefineConformanceInput;
import net.ralsania.cdisc.define.conformance.engine.DefineConformanceReport;
import net.ralsania.cdisc.define.conformance.report.ConformanceFinding;
import net.ralsania.cdisc.define.conformance.report.ExecutionStatus;
import net.ralsania.cdisc.define.conformance.report.RuleExecution;
import net.ralsania.cdisc.define.conformance.rule.ConformanceRule;
import net.ralsania.cdisc.define.conformance.rule.RuleRepository;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;

import org.jspecify.annotations.Nullable;

/**
 * Runs the Define-XML <em>conformance</em> rule corpus over a {@code define.xml} document,
 * translating the engine's {@link DefineConformanceReport} into the manager-level
 * {@link ValidationReport} for display.
 *
 * <p>
 * {@link #isDefineLibrary(String)} tests a location by its file name, and {@link #run(Path)}
 * validates a document. A fresh {@link DefineConformanceEngine} is constructed per run so no state
 * carries across files.
 *
 * <p>
 * The result is a {@link ValidationReport} carrying a single {@link ValidationReportMember} for
 * {@value #DOMAIN}, the findings, and the rule executions that did not run, or an
 * {@link IOException} if the rule corpus cannot be loaded or the document cannot be validated.
 */
public class DefineCheckRunner {
  private static final System.Logger LOGGER = System.getLogger(DefineCheckRunner.class.getName());

  /** Finding source for Define-XML conformance findings; shown as {@code [ralsania.define]}. */
  static final String SOURCE = "ralsania.define";

  /** The domain and dataset name under which a define.xml file is shown in the report. */
  static final String DOMAIN = "DEFINE";

  /**
   * Returns whether the file referenced by <code>aUri</code> is a Define-XML document, identified
   * by its {@code define.xml} base name (case-insensitive). Accepts a bare filename, a slash path,
   * or a URI string; a non-file URI or a null/blank reference reports <code>false</code>.
   *
   * @param aUri a path, a bare filename or a URI string
   * @return <code>true</code> if the file is named <code>define.xml</code>
   */
  public static boolean isDefineLibrary(@Nullable String aUri) {
    // This accepts exactly what toLocalPath resolves, so a define.xml reached through a non-file
    // URI (for example inside a jar) reports false.
    return toLocalPath(aUri) != null;
  }

  /**
   * Resolves a library location reference to a local filesystem path if it names a Define-XML
   * document, or <code>null</code> otherwise.
   *
   * <p>
   * The location may be a {@code file://} URI or a plain path. Only a {@code file} URI resolves to
   * a path; other schemes (e.g. {@code jar:}) are not local and report <code>null</code>. The file
   * is accepted when its base name is {@code define.xml} (case-insensitive).
   *
   * @param aUri the library location reference
   * @return the local path of the {@code define.xml} file, or <code>null</code>
   */
  public static @Nullable Path toLocalPath(@Nullable String aUri) {
    if (aUri == null || aUri.isBlank()) {
      return null;
    }
    Path path;
    try {
      URI uri = URI.create(aUri);
      String scheme = uri.getScheme();
      // A forward-slash drive path such as "C:/data/define.xml" parses as a URI with the
      // one-letter scheme "C", so it is handled as a path. A backslash form fails URI parsing and
      // reaches the catch below.
      if (scheme == null || scheme.isEmpty() || scheme.length() == 1) {
        // No scheme, or a single-char "scheme" (a Windows drive letter) -> treat as a path.
        path = Path.of(aUri);
      } else if ("file".equalsIgnoreCase(scheme)) {
        try {
          path = Path.of(uri);
        } catch (RuntimeException e) {
          // Malformed / unsupported file URI (e.g. "file:notes.txt")
          return null;
        }
      } else {
        // jar:, http:, etc. are not local files
        return null;
      }
    } catch (IllegalArgumentException e) {
      // Not a URI, so a plain path (including non-absolute Windows paths)
      try {
        // Path.of throws InvalidPathException, a RuntimeException, for characters the platform
        // rejects. Such input reports null instead of propagating.
        path = Path.of(aUri);
      } catch (RuntimeException e2) {
        return null;
      }
    }
    // getFileName is null for a root path such as "/", which is then rejected.
    Path fileName = path.getFileName();
    // Locale.ROOT keeps the comparison independent of the default locale. A Turkish locale would
    // lower-case the "I" in "DEFINE.XML" to a dotless i and miss the match.
    if (fileName != null && "define.xml".equals(fileName.toString().toLowerCase(Locale.ROOT))) {
      return path;
    }
    return null;
  }

  /**
   * Runs the Define-XML conformance corpus over the document, loading the rule corpus per call and
   * mapping the engine's report onto the manager-level {@link ValidationReport}.
   *
   * @param aDefineXml the {@code define.xml} document to validate
   * @return the conformance {@link ValidationReport}
   * @throws IOException if the rule corpus cannot be loaded, the document cannot be validated, or
   *           the engine fails unexpectedly
   */
  public ValidationReport run(Path aDefineXml) throws IOException {
    List<ConformanceRule> corpus;
    try {
      // Load failures are rethrown as IOException, so callers handle a single checked exception.
      // The message names both settings that locate the rules directory.
      corpus = RuleRepository.loadDefault();
    } catch (IllegalStateException | UncheckedIOException e) {
      throw new IOException(
          "Define-conformance rules could not be loaded: " + e.getMessage() + " Point the "
              + "COREJ_DEFINE_RULES_DIR"
              + " environment variable (or the -Dcorej.define.rules.dir system property) at the rules directory.",
          e);
    }
    LOGGER.log(System.Logger.Level.INFO,
        "Running Define-XML conformance check on " + aDefineXml + " with " + corpus.size()
            + " rules.");

    DefineConformanceReport report;
    try {
      DefineConformanceInput input = DefineConformanceInput.builder(aDefineXml).build();
      // Any runtime failure from building the input or validating is converted to IOException.
      // This keeps engine exceptions from escaping run.
      report = new DefineConformanceEngine(corpus).validate(input);
    } catch (RuntimeException e) {
      throw new IOException("Define-XML conformance validation failed: " + e.getMessage(), e);
    }
    return toValidationReport(aDefineXml, report);
  }

  /**
   * Maps an engine {@link DefineConformanceReport} onto a {@link ValidationReport} carrying one
   * {@link ValidationReportMember} for {@value #DOMAIN}, every finding, and one
   * {@link SkippedRuleEntry} per rule that was not executed.
   */
  static ValidationReport toValidationReport(Path aDefineXml, DefineConformanceReport aReport) {
    List<ValidationFinding> findings = new ArrayList<>(aReport.findings().size());
    for (ConformanceFinding f : aReport.findings()) {
      findings.add(toFinding(f));
    }

    Path fileName = aDefineXml.getFileName();
    ValidationReportMember member = ValidationReportMember.builder()
      .domain(DOMAIN)
      .fileName(fileName != null ? fileName.toString() : aDefineXml.toString())
      .findings(findings)
      .build();

    List<SkippedRuleEntry> skipped = new ArrayList<>();
    for (RuleExecution exec : aReport.executions()) {
      // Every status other than EXECUTED becomes a skipped entry, including
      // NOT_APPLICABLE_VERSION.
      if (exec.getStatus() != ExecutionStatus.EXECUTED) {
        skipped.add(SkippedRuleEntry.builder()
          .coreId(exec.getRuleId())
          .dataset(DOMAIN)
          .reason(skipReason(exec.getStatus()))
          .build());
      }
    }

    // The report always has exactly one member, even when there are no findings.
    return ValidationReport.builder().members(List.of(member)).skippedRules(skipped).build();
  }

  /**
   * Projects a single {@link ConformanceFinding} to a {@link ValidationFinding} carrying the rule
   * id, the mapped severity, the message and the offending element/attribute names.
   */
  static ValidationFinding toFinding(ConformanceFinding aFinding) {
    List<String> variables = new ArrayList<>(2);
    // Blank element or attribute names are dropped. The list holds at most two names, the element
    // first.
    if (aFinding.getElement() != null && !aFinding.getElement().isBlank()) {
      variables.add(aFinding.getElement());
    }
    if (aFinding.getAttribute() != null && !aFinding.getAttribute().isBlank()) {
      variables.add(aFinding.getAttribute());
    }

    return ValidationFinding.builder()
      .source(SOURCE)
      .ruleId(aFinding.getRuleId())
      .kind(FindingKind.RULE_VIOLATION)
      .severity(toSeverity(aFinding.getSeverity()))
      .message(buildMessage(aFinding))
      .variableNames(variables)
      .build();
  }

  /**
   * Builds the finding message: the engine's explanation followed by the XPath in brackets (when
   * present) and the line/column of the offending node (when present).
   */
  static String buildMessage(ConformanceFinding aFinding) {
    StringBuilder sb = new StringBuilder(aFinding.getMessage());
    // An example result is "explanation [/ODM/Study] (line 12, column 5)". The column is appended
    // only inside the line parenthesis, so a column without a line is never shown.
    if (aFinding.getXpath() != null && !aFinding.getXpath().isBlank()) {
      sb.append(" [").append(aFinding.getXpath()).append(']');
    }
    if (aFinding.getLine() != null) {
      sb.append(" (line ").append(aFinding.getLine());
      if (aFinding.getColumn() != null) {
        sb.append(", column ").append(aFinding.getColumn());
      }
      sb.append(')');
    }
    return sb.toString();
  }

  /** Maps the engine severity onto the local {@link Severity}; both {@code ERROR} and {@code REJECT}
   * map to {@code ERROR}. */
  static Severity toSeverity(net.ralsania.cdisc.define.conformance.report.Severity aSeverity) {
    // There is no default arm, so every engine severity constant needs an explicit mapping here.
    return switch (aSeverity) {
      case REJECT, ERROR -> Severity.ERROR;
      case WARNING -> Severity.WARNING;
    };
  }

  /** Human-readable reason for a rule that was not executed. */
  static String skipReason(ExecutionStatus aStatus) {
    return switch (aStatus) {
      // This arm is never reached from toValidationReport, which filters out EXECUTED. It keeps
      // the switch exhaustive over the enum.
      case EXECUTED -> "Executed";
      case SKIPPED_MISSING_CT -> "Skipped \u2014 no controlled-terminology provider configured";
      case SKIPPED_MISSING_FOLDER -> "Skipped \u2014 no submission folder available";
      case SKIPPED_MISSING_LIBRARY -> "Skipped \u2014 no CDISC Library provider configured";
      case NOT_APPLICABLE_VERSION -> "Not applicable to the document's Define-XML version";
    };
  }
}
