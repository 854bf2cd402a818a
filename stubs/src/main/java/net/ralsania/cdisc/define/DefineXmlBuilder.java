// Stand-in for the Define-XML model/writer library: writes an ODM model as an indented
// Define-XML 2.1 file with the JDK's DOM and Transformer (ODM 1.3 namespace as default, def and
// xlink prefixes), children in schema order, attributes whose value is null left out.
package net.ralsania.cdisc.define;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RequiredArgsConstructor(staticName = "of")
public final class DefineXmlBuilder {

    private static final String ODM_NS = "http://www.cdisc.org/ns/odm/v1.3";
    private static final String DEF_NS = "http://www.cdisc.org/ns/def/v2.1";
    private static final String XLINK_NS = "http://www.w3.org/1999/xlink";

    private final ODM odm;

    public void writeTo(Path aTarget) throws IOException, ParserConfigurationException, TransformerException {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final Element root = doc.createElementNS(ODM_NS, "ODM");
        doc.appendChild(root);
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:def", DEF_NS);
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xlink", XLINK_NS);
        set(root, "FileOID", odm.getFileOID(), "FileType", odm.getFileType(), "ODMVersion", odm.getOdmVersion(),
                "CreationDateTime", odm.getCreationDateTime(), "SourceSystem", odm.getSourceSystem(),
                "def:Context", "Submission");
        for (Study study : list(odm.getStudies())) {
            final Element s = child(root, "Study", "OID", study.getOid());
            final GlobalVariables gv = study.getGlobalVariables();
            if (gv != null) {
                final Element g = child(s, "GlobalVariables");
                child(g, "StudyName").setTextContent(gv.getStudyName());
                child(g, "StudyDescription").setTextContent(gv.getStudyDescription());
                child(g, "ProtocolName").setTextContent(gv.getProtocolName());
            }
            for (MetaDataVersion mdv : list(study.getMetaDataVersions())) {
                final Element m = child(s, "MetaDataVersion", "OID", mdv.getOid(), "Name", mdv.getName(),
                        "def:DefineVersion", mdv.getDefineVersion());
                list(mdv.getItemGroupDefs()).forEach(ig -> itemGroupDef(m, ig));
                list(mdv.getItemDefs()).forEach(it -> itemDef(m, it));
                list(mdv.getCodeLists()).forEach(cl -> codeList(m, cl));
            }
        }
        write(doc, aTarget, true);
    }

    /** Writes a document to a file in UTF-8, indented or as it stands. */
    static void write(Document aDoc, Path aTarget, boolean aIndent) throws IOException, TransformerException {
        final Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        if (aIndent) {
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        aDoc.setXmlStandalone(true);
        try (OutputStream out = Files.newOutputStream(aTarget)) {
            t.transform(new DOMSource(aDoc), new StreamResult(out));
        }
    }

    private static void itemGroupDef(Element aMdv, ItemGroupDef aGroup) {
        final Element e = child(aMdv, "ItemGroupDef", "OID", aGroup.getOid(), "Name", aGroup.getName(),
                "SASDatasetName", aGroup.getSasDatasetName(), "Repeating", aGroup.getRepeating(),
                "Purpose", aGroup.getPurpose(), "def:Structure", aGroup.getStructure(),
                "def:ArchiveLocationID", aGroup.getArchiveLocationID());
        final Description d = aGroup.getDescription();
        translated(e, "Description", d != null ? d.getValue() : aGroup.getLabel(), d != null ? d.getLang() : "en");
        for (ItemRef r : list(aGroup.getItemRefs())) {
            child(e, "ItemRef", "ItemOID", r.getItemOID(), "OrderNumber", r.getOrderNumber(), "Mandatory",
                    r.getMandatory(), "KeySequence", r.getKeySequence(), "Role", r.getRole());
        }
        if (aGroup.getClazz() != null) {
            child(e, "def:Class", "Name", aGroup.getClazz());
        }
        final Leaf leaf = aGroup.getLeaf();
        if (leaf != null) {
            final Element l = child(e, "def:leaf", "ID", leaf.getId(), "xlink:href", leaf.getHref());
            if (leaf.getTitle() != null && leaf.getTitle().getValue() != null) {
                child(l, "def:title").setTextContent(leaf.getTitle().getValue());
            }
        }
    }

    private static void itemDef(Element aMdv, ItemDef aItem) {
        final Element e = child(aMdv, "ItemDef", "OID", aItem.getOid(), "Name", aItem.getName(), "DataType",
                aItem.getDataType(), "Length", aItem.getLength(), "SignificantDigits", aItem.getSignificantDigits(),
                "SASFieldName", aItem.getSasFieldName(), "def:DisplayFormat", aItem.getDisplayFormat());
        translated(e, "Description", aItem.getLabel(), "en");
        if (aItem.getCodeListRef() != null) {
            child(e, "CodeListRef", "CodeListOID", aItem.getCodeListRef().getCodeListOID());
        }
    }

    private static void codeList(Element aMdv, CodeList aList) {
        final Element e = child(aMdv, "CodeList", "OID", aList.getOid(), "Name", aList.getName(), "DataType",
                aList.getDataType(), "SASFormatName", aList.getSasFormatName());
        for (CodeListItem item : list(aList.getCodeListItems())) {
            final Element i = child(e, "CodeListItem", "CodedValue", item.getCodedValue());
            if (item.getDecode() != null) {
                final Element d = child(i, "Decode");
                for (TranslatedText tt : list(item.getDecode().getTranslatedTexts())) {
                    child(d, "TranslatedText", "xml:lang", tt.getLang()).setTextContent(tt.getValue());
                }
            }
        }
    }

    /** Adds {@code <aName><TranslatedText xml:lang=..>aText</TranslatedText></aName>} when there is a text. */
    private static void translated(Element aParent, String aName, @Nullable String aText, @Nullable String aLang) {
        if (aText != null) {
            child(child(aParent, aName), "TranslatedText", "xml:lang", aLang).setTextContent(aText);
        }
    }

    /** Appends an element (def: names in the def namespace, the rest in ODM's) with the given attributes. */
    private static Element child(Element aParent, String aName, @Nullable Object... aAttributes) {
        final Element e = aParent.getOwnerDocument().createElementNS(aName.startsWith("def:") ? DEF_NS : ODM_NS, aName);
        aParent.appendChild(e);
        set(e, aAttributes);
        return e;
    }

    /** Sets name/value pairs as attributes, leaving out null values; prefixed names get their namespace. */
    private static void set(Element aElement, @Nullable Object... aPairs) {
        for (int i = 0; i < aPairs.length; i += 2) {
            final String name = (String) aPairs[i];
            if (aPairs[i + 1] != null) {
                final String value = aPairs[i + 1].toString();
                if (name.startsWith("def:")) {
                    aElement.setAttributeNS(DEF_NS, name, value);
                } else if (name.startsWith("xlink:")) {
                    aElement.setAttributeNS(XLINK_NS, name, value);
                } else if (name.startsWith("xml:")) {
                    aElement.setAttributeNS(XMLConstants.XML_NS_URI, name, value);
                } else {
                    aElement.setAttribute(name, value);
                }
            }
        }
    }

    private static <T> List<T> list(@Nullable List<T> aList) {
        return aList != null ? aList : List.of();
    }
}
