package mispClient;

import java.io.IOException;
import java.net.Socket;

/**
 * A client of the MISP server's direct TCP port: one connection per command.
 */
public class DirectMispClient extends MispClient
{
	private String host;
	private int port;

	public DirectMispClient(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	@Override
	protected byte[] exchange(byte[] request) throws IOException
	{
		// Each call opens and closes its own connection.
		try (Socket socket = new Socket(this.host, this.port)) {
			socket.getOutputStream().write(request);
			// Half-closing the output marks the end of the request; the response is then read
			// until the server closes the connection.
			socket.shutdownOutput();
			return socket.getInputStream().readAllBytes();
		}
	}
}
