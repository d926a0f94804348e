package mispClient;

import tellevia.storage_manager.type_definition.ElementName;
import tellevia.xml.util.XMLFormatConverter;

import java.io.OutputStream;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A MISP request, and what is done with its response; MispClient issues it.
 */
public abstract class MispCommand
{
	/**
	 * @return the request document.
	 */
	public abstract String getRequest();

	/**
	 * Takes the response document, which is no fault.
	 */
	public abstract void handleResponse(Document response)
		throws MispCommandException;

	/**
	 * @return the attributes that give a feature's name the prefix ns1, as
	 *     declareName(f) + " typeName=\"ns1:" + local name + "\"".
	 */
	protected static String declareName(ElementName feature)
	{
		// The namespace URI is escaped for a double-quoted attribute. For example "a&b" gives
		// xmlns:ns1="a&amp;b".
		return " xmlns:ns1=\"" + feature.getUniversalName().getNamespaceURI()
			.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
	}

	/**
	 * Writes each child element of the response's root to out, in that encoding, with no XML
	 * declaration, leaving out open.
	 */
	protected static void writeData(Document response, OutputStream out, String encoding)
		throws MispCommandException
	{
		try {
			// Each child is printed as its own fragment, back to back on out. The caller supplies
			// any enclosing element.
			for (Element e: XMLFormatConverter.children(
						response.getDocumentElement(), null, null)) {
				XMLFormatConverter.print(XMLFormatConverter.bindNamespaces(e),
						out, encoding, true);
			}
		} catch (TransformerException e) {
			throw new MispCommandException(e.getMessage());
		}
	}
}
