// Stand-in for the Define-XML model/writer library's pruner: loads a define.xml into a
// namespace-aware DOM, removes ItemGroupDefs by OID, then the ItemDefs no remaining ItemRef points
// at and the CodeLists no remaining ItemDef's CodeListRef points at, and writes the document back.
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
        final Set<String> items = values("ItemRef", "ItemOID");
        remove("ItemDef", e -> !items.contains(e.getAttribute("OID")));
        final Set<String> codeLists = values("CodeListRef", "CodeListOID");
        remove("CodeList", e -> !codeLists.contains(e.getAttribute("OID")));
        return this;
    }

    public void writeTo(Path aTarget) throws IOException, TransformerException {
        DefineXmlBuilder.write(document, aTarget, false);
    }

    private Set<String> values(String aElement, String aAttribute) {
        final Set<String> values = new HashSet<>();
        final NodeList nodes = document.getElementsByTagNameNS("*", aElement);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(((Element) nodes.item(i)).getAttribute(aAttribute));
        }
        return values;
    }

    /** Removes the matching elements together with the blank text before each, so no empty lines stay. */
    private void remove(String aElement, Predicate<Element> aWhich) {
        final NodeList nodes = document.getElementsByTagNameNS("*", aElement);
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
            final Element e = (Element) nodes.item(i);
            if (aWhich.test(e)) {
                final Node before = e.getPreviousSibling();
                if (before != null && before.getNodeType() == Node.TEXT_NODE && before.getTextContent().isBlank()) {
                    e.getParentNode().removeChild(before);
                }
                e.getParentNode().removeChild(e);
            }
        }
    }
}
