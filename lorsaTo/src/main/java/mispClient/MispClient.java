/*
 * Sends a command's request as UTF-8 bytes through the byte transport that a subclass's exchange
 * supplies, then parses the reply as XML. A SOAP fault becomes a MispCommandException; any other
 * document goes to the command's handleResponse. Subclasses only move bytes, so parsing and fault
 * detection are shared by every transport.
 */
package mispClient;

import tellevia.xml.util.XMLFormatConverter;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Sends MISP requests to a server and hands the responses to their commands.
 */
public abstract class MispClient
{
	public void issue(MispCommand command)
		throws
			MispCommandException,
			ConnectException,
			IOException
	{
		Document response;
		try {
			response = XMLFormatConverter.parse(
					exchange(command.getRequest().getBytes(StandardCharsets.UTF_8)));
		} catch (SAXException | ParserConfigurationException e) {
			throw new MispCommandException("bad response: " + e.getMessage());
		}
		Element root = response.getDocumentElement();
		// A fault reply has the root Envelope and carries its message in the first faultstring
		// element.
		if (root.getLocalName().equals("Envelope")) {
			throw new MispCommandException(
					root.getElementsByTagName("faultstring").item(0).getTextContent());
		}
		command.handleResponse(response);
	}

	/**
	 * Sends one request.
	 *
	 * @return the whole response.
	 */
	protected abstract byte[] exchange(byte[] request)
		throws ConnectException, IOException;
}
