/*
 * Builds a GetFeature request with one Query for a single feature type, then writes each feature
 * element of the response to the given stream in the given encoding.
 */
package mispClient.commands;

import tellevia.storage_manager.type_definition.ElementName;
import tellevia.xml.URI;

import java.io.OutputStream;

import org.w3c.dom.Document;

import mispClient.MispCommand;
import mispClient.MispCommandException;

/**
 * Writes the features of one type, those that the filter (when not null) matches, to out.
 */
public class GetFeatureDataOnlyMispCommand extends MispCommand
{
	private ElementName feature;
	private String filter;
	private OutputStream out;
	private String encoding;

	public GetFeatureDataOnlyMispCommand(ElementName feature, String filter,
			OutputStream out, String encoding)
	{
		this.feature = feature;
		this.filter = filter;
		this.out = out;
		this.encoding = encoding;
	}

	@Override
	public String getRequest()
	{
		// The filter text is inserted unescaped as XML, so it must be a well-formed fragment such
		// as a Filter element; null sends a Query without a filter, and the server then returns
		// every feature of that type.
		return "<misp:GetFeature xmlns:misp=\"" + URI.MISP + "\">" +
			"<misp:Query" + declareName(this.feature) + " typeName=\"ns1:" +
			this.feature.getUniversalName().getLocalName() + "\">" +
			((this.filter == null) ? "" : this.filter) +
			"</misp:Query></misp:GetFeature>";
	}

	@Override
	public void handleResponse(Document response) throws MispCommandException
	{
		writeData(response, this.out, this.encoding);
	}
}
