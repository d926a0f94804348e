/*
 * Builds a DOM of Envelope, Body and Fault in the SOAP 1.1 envelope namespace. The Fault holds a
 * faultcode of soap:Server and the stored message as its faultstring.
 */
package tellevia.wfs;

import tellevia.xml.util.XMLFormatConverter;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the SOAP 1.1 fault document that answers a failed request.
 */
public class SOAPFaultDocumentBuilder {
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private String message;

    public
    SOAPFaultDocumentBuilder(String message) {
        this.message = message;
    }

    public Document
    newDocument() throws ParserConfigurationException {
        Document doc = XMLFormatConverter.newDocument();
        Element envelope = doc.createElementNS(SOAP_ENV, "soap:Envelope");
        Element body = doc.createElementNS(SOAP_ENV, "soap:Body");
        Element fault = doc.createElementNS(SOAP_ENV, "soap:Fault");
        // faultcode and faultstring are made without a namespace, as SOAP 1.1 has the children of
        // Fault unqualified.
        Element faultcode = doc.createElement("faultcode");
        Element faultstring = doc.createElement("faultstring");
        faultcode.setTextContent("soap:Server");
        faultstring.setTextContent(this.message);
        // appendChild returns the node it appended, so the chain nests each element in the one
        // before; faultstring then follows faultcode as Fault's second child.
        doc.appendChild(envelope).appendChild(body).appendChild(fault).appendChild(faultcode);
        fault.appendChild(faultstring);
        return doc;
    }
}
