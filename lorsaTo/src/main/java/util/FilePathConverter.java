package util;

import java.nio.charset.StandardCharsets;

public class FilePathConverter
{
	/**
	 * Turns a string into one safe file name: ASCII letters, digits, '-', '_' and '.' (but
	 * for a leading one) stay, and every other byte of its UTF-8 form becomes %XX; so different
	 * strings give different names.
	 */
	public static String escapePathString(String path)
	{
		StringBuilder buf = new StringBuilder();
		for (byte b: path.getBytes(StandardCharsets.UTF_8)) {
			// The mask gives 0 to 255, so each byte of a multi-byte character is escaped. For
			// example "é" gives "%C3%A9".
			char c = (char) (b & 0xff);
			if ((c < 0x80 && Character.isLetterOrDigit(c)) || c == '-' || c == '_'
					|| (c == '.' && buf.length() > 0)) {
				buf.append(c);
			} else {
				buf.append(String.format("%%%02X", b & 0xff));
			}
		}
		return buf.toString();
	}
}
