package tellevia.xml.util;

import tellevia.util.ParseException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XPointerUtil {
    /**
     * Group 1 is the optional prefix (word characters, dots, hyphens); group 2 is the URI, which
     * cannot contain parentheses.
     */
    private static final Pattern XMLNS = Pattern.compile("xmlns\\((?:([\\w.-]+)=)?([^()]*)\\)");

    /**
     * Parses the WFS NAMESPACE parameter, such as "xmlns(r=urn:roads),xmlns(urn:default)".
     *
     * @return a map from prefix to namespace URI; the default namespace is under null.
     */
    public static Map<String, String>
    parseXmlnsString(String value) throws ParseException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String part: value.split(",")) {
            Matcher m = XMLNS.matcher(part.trim());
            if (! m.matches()) {
                throw new ParseException("invalid NAMESPACE parameter [" + value + "]");
            }
            // A repeated prefix keeps its first position and takes the last URI; with no prefix,
            // group 1 is null.
            map.put(m.group(1), m.group(2));
        }
        return map;
    }
}
