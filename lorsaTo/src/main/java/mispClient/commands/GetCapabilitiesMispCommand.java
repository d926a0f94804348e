/*
 * Sends a GetCapabilities request and collects every misp:Name of the response as a feature type
 * name, which getFeatureList returns after MispClient.issue has run.
 */
package mispClient.commands;

import tellevia.storage_manager.type_definition.ElementName;
import tellevia.xml.URI;
import tellevia.xml.UniversalName;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import mispClient.MispCommand;

/**
 * Asks for the server's feature types.
 */
public class GetCapabilitiesMispCommand extends MispCommand
{
	/**
	 * Grows on each handleResponse call, so issuing the same command twice lists every name twice.
	 */
	private List<ElementName> featureList = new ArrayList<ElementName>();

	@Override
	public String getRequest()
	{
		return "<misp:GetCapabilities xmlns:misp=\"" + URI.MISP + "\"/>";
	}

	@Override
	public void handleResponse(Document response)
	{
		NodeList names = response.getElementsByTagNameNS(URI.MISP, "Name");
		for (int i = 0; i < names.getLength(); i++) {
			Element name = (Element) names.item(i);
			// The server declares the text's prefix on this same Name element, so the element is
			// passed along with its trimmed text.
			this.featureList.add(new ElementName(
					UniversalName.valueOf(name, name.getTextContent().trim())));
		}
	}

	public List<ElementName> getFeatureList()
	{
		return this.featureList;
	}
}
