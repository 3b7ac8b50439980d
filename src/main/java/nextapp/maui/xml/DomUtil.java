package nextapp.maui.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Helpers for reading, writing and building DOM documents whose settings are stored as
 * "property elements": child elements holding a single text value, such as
 * &lt;title&gt;Example&lt;/title&gt;.
 */
public class DomUtil {

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        return factory.newDocumentBuilder();
    }

    /**
     * Creates a document with a root element of the given name. The namespace URI, public ID and
     * system ID may each be null; a document type is added only when an ID is given.
     */
    public static Document createDocument(String qualifiedName, String namespaceUri, String publicId,
            String systemId) {
        DOMImplementation domImplementation;
        try {
            domImplementation = newDocumentBuilder().getDOMImplementation();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException("No XML parser available.", ex);
        }

        DocumentType docType = null;
        if (publicId != null || systemId != null) {
            docType = domImplementation.createDocumentType(qualifiedName, publicId, systemId);
        }
        return domImplementation.createDocument(namespaceUri, qualifiedName, docType);
    }

    /**
     * Returns the text of the first direct child element with the given name, or null when there
     * is no such element.
     */
    public static String getPropertyElementValue(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return node.getTextContent();
            }
        }
        return null;
    }

    /**
     * Parses a document from a stream. Read and parser set-up failures are reported as
     * SAXException.
     */
    public static Document load(InputStream in) throws SAXException {
        try {
            return newDocumentBuilder().parse(in);
        } catch (IOException ex) {
            throw new SAXException(ex);
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * Writes the document as indented XML. The writer is not closed.
     */
    public static void save(Document dom, Writer out) throws SAXException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DocumentType docType = dom.getDoctype();
            if (docType != null) {
                if (docType.getPublicId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
                }
                if (docType.getSystemId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
                }
            }
            transformer.transform(new DOMSource(dom), new StreamResult(out));
        } catch (TransformerException ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * Replaces any direct child elements of the given name with one holding the value. A null
     * value only removes them, so getPropertyElementValue then returns null.
     */
    public static void setPropertyElementValue(Element parent, String name, String value) {
        Node node = parent.getFirstChild();
        while (node != null) {
            Node next = node.getNextSibling();
            if (node instanceof Element && name.equals(node.getNodeName())) {
                parent.removeChild(node);
            }
            node = next;
        }

        if (value != null) {
            Document dom = parent.getOwnerDocument();
            Element propertyElement = dom.createElement(name);
            propertyElement.appendChild(dom.createTextNode(value));
            parent.appendChild(propertyElement);
        }
    }
}
