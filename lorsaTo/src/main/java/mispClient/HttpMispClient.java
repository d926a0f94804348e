/*
 * Sends each MISP request as the body of an HTTP POST and returns the whole reply body;
 * MispClient.issue calls exchange once per command and parses the result.
 */
package mispClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A client that POSTs each request to http://host:port/ followed by the local part.
 */
public class HttpMispClient extends MispClient
{
	private String host;
	private int port;
	private String httpAddressLocalPart;

	public HttpMispClient(String host, int port, String httpAddressLocalPart)
	{
		this.host = host;
		this.port = port;
		this.httpAddressLocalPart = httpAddressLocalPart;
	}

	@Override
	protected byte[] exchange(byte[] request) throws IOException
	{
		// The path is "/" plus the local part, so an empty local part posts to the server root; a
		// new HttpURLConnection object is made on every call.
		HttpURLConnection connection = (HttpURLConnection) new URL("http", this.host,
				this.port, "/" + this.httpAddressLocalPart).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		// getInputStream throws IOException when the status is an HTTP error, so such a reply body
		// is never returned.
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
