// Stand-in for the Define-XML model/writer library's pruner: loads a define.xml into a
// namespace-aware DOM, removes ItemGroupDefs by OID, then, until nothing more goes, the ItemDefs no
// remaining ItemRef or RangeCheck names, the ValueListDefs no remaining ItemDef's ValueListRef names,
// the WhereClauseDefs no remaining WhereClauseRef names and the CodeLists no remaining CodeListRef
// names, so no OID reference is left dangling; then it writes the document back.
package net.ralsania.cdisc.define;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class DefineXmlPruner {

    @Getter
    private final Document document;

    public static DefineXmlPruner forFile(Path aSource) throws IOException, ParserConfigurationException, SAXException {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return new DefineXmlPruner(dbf.newDocumentBuilder().parse(aSource.toFile()));
    }

    public DefineXmlPruner removeItemGroups(String... aOids) {
        final Set<String> oids = new HashSet<>(Arrays.asList(aOids));
        remove("ItemGroupDef", e -> oids.contains(e.getAttribute("OID")));
        return this;
    }

    public DefineXmlPruner cascadeOrphans() {
        boolean removed;
        do {
            final Set<String> items = values("ItemRef", "ItemOID");
            items.addAll(values("RangeCheck", "ItemOID"));
            removed = remove("ItemDef", e -> !items.contains(e.getAttribute("OID")));
            final Set<String> valueLists = values("ValueListRef", "ValueListOID");
            removed |= remove("ValueListDef", e -> !valueLists.contains(e.getAttribute("OID")));
            final Set<String> whereClauses = values("WhereClauseRef", "WhereClauseOID");
            removed |= remove("WhereClauseDef", e -> !whereClauses.contains(e.getAttribute("OID")));
            final Set<String> codeLists = values("CodeListRef", "CodeListOID");
            removed |= remove("CodeList", e -> !codeLists.contains(e.getAttribute("OID")));
        } while (removed);
        return this;
    }

    public void writeTo(Path aTarget) throws IOException, TransformerException {
        DefineXmlBuilder.write(document, aTarget, false);
    }

    /** The values of the attribute, by local name (RangeCheck's is def:ItemOID), on the elements. */
    private Set<String> values(String aElement, String aAttribute) {
        final Set<String> values = new HashSet<>();
        final NodeList nodes = document.getElementsByTagNameNS("*", aElement);
        for (int i = 0; i < nodes.getLength(); i++) {
            final NamedNodeMap attributes = nodes.item(i).getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                if (aAttribute.equals(attributes.item(a).getLocalName())) {
                    values.add(attributes.item(a).getNodeValue());
                }
            }
        }
        return values;
    }

    /**
     * Removes the matching elements together with the blank text before each, so no empty lines stay;
     * true when one went.
     */
    private boolean remove(String aElement, Predicate<Element> aWhich) {
        boolean removed = false;
        final NodeList nodes = document.getElementsByTagNameNS("*", aElement);
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
            final Element e = (Element) nodes.item(i);
            if (aWhich.test(e)) {
                final Node before = e.getPreviousSibling();
                if (before != null && before.getNodeType() == Node.TEXT_NODE && before.getTextContent().isBlank()) {
                    e.getParentNode().removeChild(before);
                }
                e.getParentNode().removeChild(e);
                removed = true;
            }
        }
        return removed;
    }
}
