// Stand-in for the Define-XML conformance engine: runs XPath rules over a define.xml (JDK DOM and
// XPath). A rule needing CT, the submission folder or the CDISC Library is skipped (the stand-in has
// none), one for other Define-XML versions does not apply, any other reports each node it selects.
package net.ralsania.cdisc.define.conformance.engine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.RequiredArgsConstructor;

import net.ralsania.cdisc.define.conformance.report.ConformanceFinding;
import net.ralsania.cdisc.define.conformance.report.ExecutionStatus;
import net.ralsania.cdisc.define.conformance.report.RuleExecution;
import net.ralsania.cdisc.define.conformance.rule.ConformanceRule;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@RequiredArgsConstructor
public class DefineConformanceEngine {

    private static final String ODM = "http://www.cdisc.org/ns/odm/v1.3";
    private static final String DEF_21 = "http://www.cdisc.org/ns/def/v2.1";
    private static final String XLINK = "http://www.w3.org/1999/xlink";

    private final List<ConformanceRule> rules;

    public DefineConformanceReport validate(DefineConformanceInput aInput) {
        final List<ConformanceFinding> findings = new ArrayList<>();
        final List<RuleExecution> executions = new ArrayList<>();
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            final Document doc = dbf.newDocumentBuilder().parse(aInput.getDefineXml().toFile());
            final Element mdv = (Element) doc.getElementsByTagNameNS(ODM, "MetaDataVersion").item(0);
            final Element scope = mdv != null ? mdv : doc.getDocumentElement();
            final String def = Objects.requireNonNullElse(scope.lookupNamespaceURI("def"), DEF_21);
            final String version = majorMinor(scope.getAttributeNS(def, "DefineVersion"));
            final XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(namespaces(Map.of("odm", ODM, "def", def, "xlink", XLINK)));
            for (ConformanceRule rule : rules) {
                final ExecutionStatus status = status(rule, version);
                executions.add(new RuleExecution(rule.id(), status));
                if (status == ExecutionStatus.EXECUTED) {
                    final NodeList nodes = (NodeList) xpath.evaluate(rule.xpath(), doc, XPathConstants.NODESET);
                    for (int i = 0; i < nodes.getLength(); i++) {
                        findings.add(finding(rule, nodes.item(i)));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ParserConfigurationException | SAXException | XPathExpressionException e) {
            throw new IllegalArgumentException("Can not check " + aInput.getDefineXml() + ": " + e.getMessage(), e);
        }
        return new DefineConformanceReport(findings, executions);
    }

    private static ExecutionStatus status(ConformanceRule aRule, String aVersion) {
        if (aRule.requires() != null) {
            return switch (aRule.requires()) {
                case "ct" -> ExecutionStatus.SKIPPED_MISSING_CT;
                case "folder" -> ExecutionStatus.SKIPPED_MISSING_FOLDER;
                case "library" -> ExecutionStatus.SKIPPED_MISSING_LIBRARY;
                default -> throw new IllegalArgumentException("Rule " + aRule.id() + " requires " + aRule.requires());
            };
        }
        final List<String> versions = aRule.defineVersions();
        if (versions != null && !versions.isEmpty()
                && versions.stream().map(DefineConformanceEngine::majorMinor).noneMatch(aVersion::equals)) {
            return ExecutionStatus.NOT_APPLICABLE_VERSION;
        }
        return ExecutionStatus.EXECUTED;
    }

    /** "2.1.7" → "2.1". */
    private static String majorMinor(String aVersion) {
        return aVersion.trim().replaceFirst("^(\\d+\\.\\d+)\\..*", "$1");
    }

    private static ConformanceFinding finding(ConformanceRule aRule, Node aNode) {
        final Node element = aNode instanceof Attr a ? a.getOwnerElement()
                : aNode instanceof Element ? aNode : aNode.getParentNode();
        return ConformanceFinding.builder()
            .ruleId(aRule.id())
            .severity(aRule.severity())
            .message(aRule.message())
            .element(element != null ? element.getLocalName() : null)
            .attribute(aNode instanceof Attr ? aNode.getLocalName() : null)
            .xpath(aRule.xpath())
            .build();
    }

    private static NamespaceContext namespaces(Map<String, String> aPrefixes) {
        return new NamespaceContext() {
            @Override
            public String getNamespaceURI(String aPrefix) {
                return aPrefixes.getOrDefault(aPrefix, XMLConstants.NULL_NS_URI);
            }

            @Override
            public String getPrefix(String aUri) {
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String aUri) {
                return Collections.emptyIterator();
            }
        };
    }
}
