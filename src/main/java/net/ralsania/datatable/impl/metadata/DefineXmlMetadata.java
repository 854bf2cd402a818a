/*
 * Parses a define.xml once, in the constructor, into meta values, one table metadata per
 * ItemGroupDef and one value format per CodeList. Elements are found by local name in any
 * namespace and at any depth below the parent, and attributes are found by local name too, with ""
 * for an absent attribute. ItemDefs are indexed by OID before the ItemGroupDefs are walked,
 * because each ItemRef resolves its column name and codelist through that index.
 */
package net.ralsania.datatable.impl.metadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.Getter;

import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.metadata.IColumnMetadata;
import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A define.xml (Define-XML 2.0 or 2.1) read with the JDK's DOM: the study name, the meta values
 * StandardName, StandardVersion, DefineVersion, CtPackages and SourceUri, one table per
 * ItemGroupDef, and each CodeList as a value format.
 */
public final class DefineXmlMetadata implements IMetadataLibrary {

    @Getter
    private final @Nullable String name;
    private final Map<String, Object> metaValues = new LinkedHashMap<>();
    private final List<IDataTableMetadata> tables = new ArrayList<>();
    @Getter
    private final List<ValueFormat> formats = new ArrayList<>();

    private DefineXmlMetadata(Document aDocument, Path aFile) {
        final Element root = aDocument.getDocumentElement();
        // The first StudyName anywhere in the document, trimmed; null when there is none.
        name = first(root, "StudyName").map(Element::getTextContent).map(String::trim).orElse(null);
        final Element mdv = first(root, "MetaDataVersion").orElse(root);
        putIfPresent("DefineVersion", attr(mdv, "DefineVersion"));
        putIfPresent("StandardName", attr(mdv, "StandardName"));
        putIfPresent("StandardVersion", attr(mdv, "StandardVersion"));
        final StringJoiner ct = new StringJoiner(",");
        // IG standards run after the MetaDataVersion values and overwrite them, and a later IG
        // Standard overwrites an earlier one. putIfPresent skips blank attributes, so a missing
        // Version keeps the value set before it.
        for (Element std : elements(root, "Standard").toList()) {
            if ("IG".equalsIgnoreCase(attr(std, "Type"))) {
                putIfPresent("StandardName", attr(std, "Name"));
                putIfPresent("StandardVersion", attr(std, "Version"));
            } else if ("CT".equalsIgnoreCase(attr(std, "Type"))) {
                // For example, PublishingSet "SDTM" and Version "1" give "sdtmct-1"; the CT
                // packages are joined with commas in document order.
                ct.add((attr(std, "PublishingSet") + "ct-" + attr(std, "Version")).toLowerCase(Locale.ROOT));
            }
        }
        // Without a CT standard there is no CtPackages entry at all, rather than an empty one.
        if (ct.length() > 0) {
            metaValues.put("CtPackages", ct.toString());
        }
        metaValues.put("SourceUri", aFile.toUri().toString());

        final Map<String, Element> itemDefs = new LinkedHashMap<>();
        // A repeated OID keeps the later ItemDef.
        elements(root, "ItemDef").forEach(e -> itemDefs.put(attr(e, "OID"), e));
        elements(root, "ItemGroupDef").forEach(group -> {
            // ItemRefs are collected at any depth below the group, in document order, and that
            // order becomes the column order.
            final List<IColumnMetadata> columns = elements(group, "ItemRef").map(ref -> {
                final Element def = itemDefs.get(attr(ref, "ItemOID"));
                final String keySequence = attr(ref, "KeySequence");
                // An ItemRef whose ItemOID has no ItemDef uses the OID as its column name and gets
                // no codelist. A blank KeySequence gives 0, and a non-numeric one throws
                // NumberFormatException out of read. A CodeListRef without a CodeListOID yields ""
                // rather than null.
                return (IColumnMetadata) new Column(def != null ? attr(def, "Name") : attr(ref, "ItemOID"),
                        keySequence.isBlank() ? 0 : Integer.parseInt(keySequence.trim()), blankToNull(attr(ref, "Role")),
                        def == null ? null : first(def, "CodeListRef").map(c -> attr(c, "CodeListOID")).orElse(null));
            }).toList();
            tables.add(new Table(attr(group, "Name"), text(group, "Description"), columns));
        });
        elements(root, "CodeList").forEach(cl -> {
            final Map<String, String> map = new LinkedHashMap<>();
            // A CodeListItem without a Decode maps to its own coded value. A coded value given
            // twice keeps its first position but takes the later decode.
            elements(cl, "CodeListItem").forEach(i -> map.put(attr(i, "CodedValue"),
                    Objects.requireNonNullElse(text(i, "Decode"), attr(i, "CodedValue"))));
            final String sasName = attr(cl, "SASFormatName");
            final String name = sasName.isBlank() ? attr(cl, "Name") : sasName;
            // A text CodeList is a character format, named with a leading "$".
            final boolean character = "text".equals(attr(cl, "DataType")) && !name.startsWith("$");
            // The CodeList Name is passed as the second argument, whichever name the format takes.
            formats.add(new ValueFormat(character ? "$" + name : name, attr(cl, "Name"), map));
        });
    }

    public static DefineXmlMetadata read(Path aFile) throws IOException {
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS with "*" to match and for
            // Attr.getLocalName to return names. Without it, local names come back null and
            // elements and attr would find nothing.
            dbf.setNamespaceAware(true);
            return new DefineXmlMetadata(dbf.newDocumentBuilder().parse(aFile.toFile()), aFile);
        } catch (ParserConfigurationException | SAXException ex) {
            // Parser setup and XML errors become an IOException naming the file; an IOException
            // from parse passes through unchanged.
            throw new IOException("Can not read define.xml %s: %s".formatted(aFile, ex.getMessage()), ex);
        }
    }

    @Override
    public Optional<Object> getMetaValue(String aKey) {
        return Optional.ofNullable(metaValues.get(aKey));
    }

    @Override
    public Optional<IDataTableMetadata> getDataTable(String aName) {
        return tables.stream().filter(t -> t.getName().equalsIgnoreCase(aName)).findFirst();
    }

    private void putIfPresent(String aKey, String aValue) {
        if (!aValue.isBlank()) {
            metaValues.put(aKey, aValue.trim());
        }
    }

    private static Stream<Element> elements(Element aParent, String aLocalName) {
        // getElementsByTagNameNS searches all descendants, not only direct children, so nested
        // elements with the same local name are included.
        final NodeList nodes = aParent.getElementsByTagNameNS("*", aLocalName);
        return IntStream.range(0, nodes.getLength()).mapToObj(i -> (Element) nodes.item(i));
    }

    private static Optional<Element> first(Element aParent, String aLocalName) {
        return elements(aParent, aLocalName).findFirst();
    }

    /**
     * The text of the first TranslatedText below the named child.
     */
    private static @Nullable String text(Element aParent, String aChild) {
        // The text is returned untrimmed; the result is null when the child or its TranslatedText
        // is missing.
        return first(aParent, aChild).flatMap(c -> first(c, "TranslatedText")).map(Element::getTextContent)
                .orElse(null);
    }

    /**
     * The attribute of that local name in any namespace, "" when absent.
     */
    private static String attr(Element aElement, String aLocalName) {
        for (int i = 0; i < aElement.getAttributes().getLength(); i++) {
            final Attr a = (Attr) aElement.getAttributes().item(i);
            if (aLocalName.equals(a.getLocalName())) {
                return a.getValue();
            }
        }
        return "";
    }

    private static @Nullable String blankToNull(String aText) {
        return aText.isBlank() ? null : aText;
    }

    /**
     * The record components are named like the interface getters, so the generated accessors
     * implement them.
     */
    private record Table(String getName, @Nullable String getLabel, List<IColumnMetadata> getColumns)
            implements IDataTableMetadata {
    }

    /**
     * Every column reports no by group and no core value.
     */
    private record Column(String getName, int getKeySequence, @Nullable String getRole, @Nullable String getCodelist)
            implements IColumnMetadata {

        @Override
        public boolean isByGroup() {
            return false;
        }

        @Override
        public @Nullable String getCore() {
            return null;
        }
    }
}
