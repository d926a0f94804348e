/*
 * Checks that XPointerUtil.parseXmlnsString turns comma-separated xmlns() parts into a
 * prefix-to-URI map and that malformed input raises ParseException whose message contains the
 * input.
 */
package tellevia.xml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import tellevia.util.ParseException;

import java.util.Map;

import org.junit.Test;

public class XPointerUtilTest {
    @Test
    public void
    parsesPrefixedAndDefaultNamespacesAndRejectsTheRest() throws Exception {
        Map<String, String> map = XPointerUtil.parseXmlnsString("xmlns(r=urn:roads),xmlns(urn:default)");
        assertEquals("urn:roads", map.get("r"));
        // A default namespace is stored under the null key.
        assertEquals("urn:default", map.get(null));
        assertEquals(2, map.size());

        // Missing xmlns(), missing closing parenthesis, and a trailing part that is not xmlns().
        for (String malformed: new String[] {"r=urn:roads", "xmlns(r=urn:roads", "xmlns(r=a),b"}) {
            try {
                XPointerUtil.parseXmlnsString(malformed);
                fail(malformed);
            } catch (ParseException e) {
                assertTrue(e.getMessage().contains(malformed));
            }
        }
    }
}
