/*
 * Static helpers around JAXP. parse and newDocument take builders from a new namespace-aware
 * factory on each call, and the print overloads serialize through an identity Transformer;
 * toString prints into a byte buffer and decodes it. bindNamespaces copies inherited xmlns
 * declarations onto an element so it can be written out alone, and children filters direct child
 * elements by namespace and local name. No state is kept between calls.
 */
package tellevia.xml.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reading and writing XML, namespace aware.
 */
public class XMLFormatConverter {
    /**
     * Writes a document as UTF-8 XML.
     */
    public static void
    print(Document document, OutputStream out) throws TransformerException {
        // Unlike toString, this keeps the XML declaration.
        print(document, out, "UTF-8", false);
    }

    /**
     * Writes a node in an encoding, leaving the stream open.
     */
    public static void
    print(Node node, OutputStream out, String encoding, boolean omitDeclaration)
        throws TransformerException {
        // newTransformer with no stylesheet copies the tree unchanged; a new factory and
        // transformer are made on each call, so calls share nothing.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, encoding);
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
        t.transform(new DOMSource(node), new StreamResult(out));
    }

    /**
     * @return the node as XML text, with no XML declaration.
     */
    public static String
    toString(Node node) throws TransformerException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The encoding written here and the charset decoded on the next line must agree, or
        // non-ASCII text comes back garbled.
        print(node, buf, "UTF-8", true);
        return buf.toString(StandardCharsets.UTF_8);
    }

    public static Document
    parse(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
        return factory().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    public static Document
    newDocument() throws ParserConfigurationException {
        return factory().newDocumentBuilder().newDocument();
    }

    private static DocumentBuilderFactory
    factory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, parsed nodes report null from getNamespaceURI and
        // getLocalName, so children and UniversalName.valueOf would match nothing.
        factory.setNamespaceAware(true);
        return factory;
    }

    /**
     * Declares on an element every namespace declared on its ancestors and not on itself, so
     * that the element reads the same on its own.
     */
    public static Element
    bindNamespaces(Element element) {
        // Walks from the parent outward and stops at the Document, the first ancestor that is not
        // an Element.
        for (Node n = element.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                // The nearest ancestor wins: if the parent declares xmlns:g as u2 and the
                // grandparent as u1, the element gets u2, and hasAttributeNS then skips the
                // grandparent's. The default namespace is the attribute with local name xmlns.
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
                    && ! element.hasAttributeNS(a.getNamespaceURI(), a.getLocalName())) {
                    // getName gives the qualified name, such as xmlns:gml, so the declared prefix
                    // is kept.
                    element.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
                }
            }
        }
        return element;
    }

    /**
     * @return the child elements of that namespace and local name; null matches any.
     */
    public static List<Element>
    children(Element parent, String namespaceURI, String localName) {
        List<Element> list = new ArrayList<Element>();
        // Looks only at direct children, in document order, not deeper descendants.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // A null filter matches anything; an element with no namespace matches only a null
            // namespace filter, since its URI is null.
            if (n instanceof Element
                && (namespaceURI == null || namespaceURI.equals(n.getNamespaceURI()))
                && (localName == null || localName.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
