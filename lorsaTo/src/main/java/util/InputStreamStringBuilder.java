package util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The whole of a stream, read as UTF-8; the stream is closed.
 */
public class InputStreamStringBuilder
{
	private String string;

	public InputStreamStringBuilder(InputStream in) throws IOException
	{
		// The stream is closed even when reading fails. Malformed UTF-8 is replaced, not rejected.
		try (in) {
			this.string = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Override
	public String toString()
	{
		return this.string;
	}
}
