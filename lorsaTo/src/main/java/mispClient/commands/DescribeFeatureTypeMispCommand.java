/*
 * Builds a DescribeFeatureType request that names each feature type of the list. When the response
 * arrives, writeData copies the schema elements under its root to the given stream, which stays
 * open for the caller.
 */
package mispClient.commands;

import tellevia.storage_manager.type_definition.ElementName;
import tellevia.xml.URI;

import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.Document;

import mispClient.MispCommand;
import mispClient.MispCommandException;

/**
 * Writes the xsd:schema elements that declare the features to out.
 */
public class DescribeFeatureTypeMispCommand extends MispCommand
{
	private List<ElementName> features;
	private OutputStream out;
	private String encoding;

	public DescribeFeatureTypeMispCommand(List<ElementName> features,
			OutputStream out, String encoding)
	{
		this.features = features;
		this.out = out;
		this.encoding = encoding;
	}

	@Override
	public String getRequest()
	{
		StringBuilder buf = new StringBuilder(
				"<misp:DescribeFeatureType xmlns:misp=\"" + URI.MISP + "\">");
		// Each TypeName declares its own ns1 prefix, so types from different namespaces can share
		// one request; an empty list sends a request with no TypeName.
		for (ElementName f: this.features) {
			buf.append("<misp:TypeName" + declareName(f) + ">ns1:" +
					f.getUniversalName().getLocalName() + "</misp:TypeName>");
		}
		return buf.append("</misp:DescribeFeatureType>").toString();
	}

	@Override
	public void handleResponse(Document response) throws MispCommandException
	{
		writeData(response, this.out, this.encoding);
	}
}
