/*
 * Tests the server end to end over real HTTP and a real database. startServer runs
 * TelleviaServlet.main once on a free port and sets the shared static url, and emptyDatabase
 * truncates the three tables before each test so no test sees another's data. Requests are built
 * as XML strings and sent by post, or as query pairs by get; both return the raw response body,
 * which tests check by substring or through names. Most tests first post ROADS, since inserts and
 * queries need the road feature type registered.
 */
package tellevia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's requests over HTTP, through TelleviaServlet.main, on the database of
 * db/start-postgres.sh.
 */
public class TelleviaServletTest {
    /**
     * Namespace declaration with a leading space, meant to be appended directly after an element
     * name.
     */
    private static final String MISP = " xmlns:misp=\"http://www.infosharp.org/misp\"";
    /**
     * Registers one feature type, road in urn:example:roads, whose schema has a single element.
     */
    private static final String ROADS =
        "<misp:RegisterFeatureType" + MISP + " xmlns:r=\"urn:example:roads\">"
        + "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:example:roads\">"
        + "<xsd:element name=\"road\" type=\"r:roadType\"/></xsd:schema></misp:RegisterFeatureType>";
    /**
     * Fragment GetCapabilities is expected to contain for the registered type, with the prefix ns1
     * the server is expected to write.
     */
    private static final String NAME = "<misp:Name xmlns:ns1=\"urn:example:roads\">ns1:road</misp:Name>";
    private static String url;

    @BeforeClass
    public static void
    startServer() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the server thread
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // main runs on its own thread so this method can go on to poll the port; daemon status
        // lets the JVM exit after the tests without stopping it.
        Thread server = new Thread(() -> TelleviaServlet.main(new String[] {"--port", "" + port}));
        server.setDaemon(true);
        server.start();
        url = "http://localhost:" + port + "/tellevia";
        // Up to 100 tries 100 ms apart, about 10 seconds, returning on the first successful
        // connection; if none succeeds the method still returns and the first request fails.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void
    emptyDatabase() throws Exception {
        Properties p = new Properties();
        // Database name, user and password come from tellevia.properties on the test classpath.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("tellevia.properties")) {
            p.load(in);
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql:" + p.getProperty("tellevia.db.name"),
                                                        p.getProperty("tellevia.db.uid"),
                                                        p.getProperty("tellevia.db.pass"))) {
            // One statement clears all three tables, so each test starts with no feature types,
            // features or transformations.
            c.createStatement().execute("TRUNCATE feature_type, feature, coordinate_system_transformation");
        }
    }

    static String
    post(String request) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes HttpURLConnection send a POST; getInputStream throws IOException
        // on an HTTP error status, so fault text read here must arrive with a success status.
        c.setDoOutput(true);
        c.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** GET with the parameters given as name, value, name, value... */
    private static String
    get(String... parameters) throws IOException {
        StringBuilder query = new StringBuilder();
        // Parameters go in pairs, the first prefixed by "?" and the rest by "&"; only values are
        // URL-encoded. For example "SERVICE","WFS","REQUEST","GetCapabilities" gives
        // ?SERVICE=WFS&REQUEST=GetCapabilities, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameters.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(parameters[i]).append("=")
                .append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
        }
        try (InputStream in = new URL(url + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String
    getFeature(String query) throws IOException {
        // Binds the prefix r so a query's typeName="r:road" resolves.
        return post("<misp:GetFeature" + MISP + " xmlns:r=\"urn:example:roads\">" + query + "</misp:GetFeature>");
    }

    /** @return the feature names of a response, in order. */
    private static String
    names(String response) {
        List<String> names = new ArrayList<String>();
        // Matches any prefixed name element and captures its text up to the next "<"; for two
        // roads the result is "A,B", and an empty string when none match.
        Matcher m = Pattern.compile("<\\w+:name>([^<]*)<").matcher(response);
        while (m.find()) {
            names.add(m.group(1));
        }
        return String.join(",", names);
    }

    private static String
    road(String name, String lanes) {
        // A null lanes leaves out the lanes element; the point is always 2 3 in local-a. The same
        // string serves as insert input and as expected output.
        return "<r:road xmlns:r=\"urn:example:roads\"><r:name>" + name + "</r:name>"
            + (lanes == null ? "" : "<r:lanes>" + lanes + "</r:lanes>")
            + "<r:position><gml:Point xmlns:gml=\"http://www.opengis.net/gml\" srsName=\"local-a\">"
            + "<gml:pos>2 3</gml:pos></gml:Point></r:position></r:road>";
    }

    private static String
    insert(String... features) throws IOException {
        // All features go into one Insert of one Transaction, which is what the all-or-nothing
        // tests rely on.
        return post("<misp:Transaction" + MISP + "><misp:Insert>" + String.join("", features)
                    + "</misp:Insert></misp:Transaction>");
    }

    @Test
    public void
    registerFeatureTypeStoresAllOrNothing() throws Exception {
        assertTrue(post(ROADS).contains("<misp:RegisterFeatureTypeResponse"));
        // Adds an untyped river element before road, so the request would register road again and
        // is expected to fault.
        String twice = ROADS.replace("<xsd:element", "<xsd:element name=\"river\"/><xsd:element");
        assertTrue(post(twice).contains("<faultstring>"));
        // River must be absent, showing that nothing of the failed registration was stored.
        assertFalse(post("<misp:GetCapabilities" + MISP + "/>").contains("river"));
    }

    @Test
    public void
    getCapabilitiesByPostAndGet() throws Exception {
        post(ROADS);
        assertTrue(post("<misp:GetCapabilities" + MISP + "/>").contains(NAME));
        assertTrue(get("SERVICE", "WFS", "REQUEST", "GetCapabilities").contains(NAME));
    }

    @Test
    public void
    describeFeatureTypeByPostAndGet() throws Exception {
        post(ROADS);
        // Expected schema fragment, with the r declaration placed on the element itself.
        String schema = "<xsd:element xmlns:r=\"urn:example:roads\" name=\"road\" type=\"r:roadType\"/></xsd:schema>";
        String response = post("<misp:DescribeFeatureType" + MISP + " xmlns:r=\"urn:example:roads\">"
                               + "<misp:TypeName>r:road</misp:TypeName></misp:DescribeFeatureType>");
        assertTrue(response.contains(schema) && response.contains(" targetNamespace=\"urn:example:roads\""));
        // Checks a prefixed namespace, then a default namespace with an unprefixed TYPENAME, then
        // an unknown type reported as {namespace}local.
        assertTrue(get("SERVICE", "WFS", "VERSION", "1.1.0", "REQUEST", "DescribeFeatureType",
                       "NAMESPACE", "xmlns(r=urn:example:roads)", "TYPENAME", "r:road").contains(schema));
        assertTrue(get("SERVICE", "WFS", "VERSION", "1.1.0", "REQUEST", "DescribeFeatureType",
                       "NAMESPACE", "xmlns(urn:example:roads)", "TYPENAME", "road").contains(schema));
        assertTrue(get("SERVICE", "WFS", "VERSION", "1.1.0", "REQUEST", "DescribeFeatureType",
                       "NAMESPACE", "xmlns(r=urn:example:roads)", "TYPENAME", "r:river")
                   .contains("unknown feature type {urn:example:roads}river"));
    }

    @Test
    public void
    transactionInsertsAllOrNothing() throws Exception {
        post(ROADS);
        assertTrue(insert(road("A", "1"), road("B", "2")).contains("<misp:TotalInserted>2</misp:TotalInserted>"));
        String unknown = "<r:river xmlns:r=\"urn:example:roads\"><r:name>X</r:name></r:river>";
        // C is valid but shares a transaction with an unknown river; only A and B remain
        // afterwards, so C was not stored.
        assertTrue(insert(road("C", "3"), unknown).contains("unknown feature type {urn:example:roads}river"));
        assertEquals("A,B", names(getFeature("<misp:Query typeName=\"r:road\"/>")));
    }

    @Test
    public void
    getFeatureByPostAndGet() throws Exception {
        post(ROADS);
        insert(road("A", "1"), road("B", "2"));
        String all = getFeature("<misp:Query typeName=\"r:road\"/>");
        // The stored feature is expected back exactly as inserted, srsName included.
        assertTrue(all.contains(road("A", "1")));
        assertEquals("A,B", names(all));
        // FILTER uses unprefixed element names and is URL-encoded by get.
        assertEquals("B", names(get("SERVICE", "WFS", "VERSION", "1.1.0", "REQUEST", "GetFeature",
                                    "NAMESPACE", "xmlns(r=urn:example:roads)", "TYPENAME", "r:road",
                                    "FILTER", "<Filter><PropertyIsEqualTo><PropertyName>r:name</PropertyName>"
                                    + "<Literal>B</Literal></PropertyIsEqualTo></Filter>")));
    }

    private static String
    compare(String operator, String property, String literal) {
        // For example compare("EqualTo", "lanes", "2") yields a PropertyIsEqualTo element holding
        // lanes and 2.
        return "<misp:PropertyIs" + operator + "><misp:PropertyName>" + property + "</misp:PropertyName>"
            + "<misp:Literal>" + literal + "</misp:Literal></misp:PropertyIs" + operator + ">";
    }

    @Test
    public void
    filterOperators() throws Exception {
        post(ROADS);
        // D has no lanes element, to test comparisons on a missing property.
        insert(road("A", "1"), road("B", "2"), road("C", "10"), road("D", null));
        // Lanes are compared as numbers: GreaterThan 1 gives B,C including 10, which a text
        // comparison would place before 2. D never matches a lanes comparison, NotEqualTo
        // included, yet Not of name EqualTo A does include it.
        String[][] cases = {
            {"<misp:True/>", "A,B,C,D"},
            {compare("EqualTo", "lanes", "2"), "B"},
            {compare("NotEqualTo", "lanes", "2"), "A,C"},
            {compare("LessThan", "name", "B"), "A"},
            {compare("GreaterThan", "lanes", "1"), "B,C"},
            {compare("LessThanOrEqualTo", "lanes", "2"), "A,B"},
            {compare("GreaterThanOrEqualTo", "lanes", "10"), "C"},
            {"<misp:And>" + compare("GreaterThan", "lanes", "1") + compare("LessThan", "lanes", "5") + "</misp:And>", "B"},
            {"<misp:Or>" + compare("EqualTo", "name", "A") + compare("EqualTo", "name", "D") + "</misp:Or>", "A,D"},
            {"<misp:Not>" + compare("EqualTo", "name", "A") + "</misp:Not>", "B,C,D"},
        };
        for (String[] c: cases) {
            // The filter itself is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], names(getFeature("<misp:Query typeName=\"r:road\"><misp:Filter>" + c[0] + "</misp:Filter></misp:Query>")));
        }
        // The unsupported operator must fault even though the True beside it in Or would decide
        // every feature.
        assertTrue(getFeature("<misp:Query typeName=\"r:road\"><misp:Filter><misp:Or><misp:True/><misp:PropertyIsLike/></misp:Or></misp:Filter></misp:Query>")
                   .contains("unsupported filter operator misp:PropertyIsLike"));
    }

    @Test
    public void
    registerCoordinateSystemTransformationAndGetFeatureInAnotherSystem() throws Exception {
        // The %s receives the six affine numbers.
        String register = "<misp:RegisterCoordinateSystemTransformation" + MISP + ">"
            + "<misp:AffineTransformation identifier=\"a-to-b\" sourceCRS=\"local-a\" targetCRS=\"local-b\""
            + " sourceDimension=\"2\" targetDimension=\"2\" transErrorDescription=\"exact\">%s</misp:AffineTransformation>"
            + "</misp:RegisterCoordinateSystemTransformation>";
        assertTrue(post(String.format(register, "1 0 5 0 1 7")).contains("<misp:RegisterCoordinateSystemTransformationResponse"));
        // Registering the same transformation a second time is expected to fault.
        assertTrue(post(String.format(register, "1 0 5 0 1 7")).contains("<faultstring>"));
        assertTrue(post(String.format(register, "1 0 5 0 1")).contains("needs 6 numbers, not 5"));
        post(ROADS);
        insert(road("A", "1"));
        // With 1 0 5 0 1 7, the stored point (2,3) becomes (1·2+0·3+5, 0·2+1·3+7) = (7,10).
        assertTrue(getFeature("<misp:Query typeName=\"r:road\" srsName=\"local-b\"/>")
                   .contains("<gml:Point xmlns:gml=\"http://www.opengis.net/gml\" srsName=\"local-b\"><gml:pos>7.0 10.0</gml:pos>"));
        // No transformation reaches local-z from local-a.
        assertTrue(getFeature("<misp:Query typeName=\"r:road\" srsName=\"local-z\"/>").contains("no route to transform"));
    }

    @Test
    public void
    getParameterFaults() throws Exception {
        // Each row is the expected fault text followed by GET name/value pairs; the first row
        // sends no parameters at all, and rows such as the VERSION one show which check fires when
        // several are missing.
        String[][] cases = {
            {"no SERVICE parameter"},
            {"SERVICE type [SOS] unsupported", "SERVICE", "SOS"},
            {"no VERSION parameter", "SERVICE", "WFS", "REQUEST", "GetFeature"},
            {"VERSION [2.0.0] not supported", "SERVICE", "WFS", "VERSION", "2.0.0"},
            {"invalid NAMESPACE parameter [r=urn:x]", "SERVICE", "WFS", "VERSION", "1.1.0", "NAMESPACE", "r=urn:x"},
            {"no REQUEST found", "SERVICE", "WFS", "VERSION", "1.1.0"},
            {"Use http POST instead", "SERVICE", "MISP", "VERSION", "1.0.0", "REQUEST", "Transaction"},
            {"bad REQUEST [Lock]", "SERVICE", "WFS", "VERSION", "1.1.0", "REQUEST", "Lock"},
            {"no TYPENAME parameter", "SERVICE", "WFS", "VERSION", "1.1.0", "REQUEST", "DescribeFeatureType"},
            {"BBOX and FILTER is exclusive", "SERVICE", "WFS", "VERSION", "1.1.0", "REQUEST", "GetFeature",
             "TYPENAME", "r:road", "BBOX", "0,0,1,1", "FILTER", "<Filter/>"},
            {"BBOX parameter is not supported yet", "SERVICE", "WFS", "VERSION", "1.1.0", "REQUEST", "GetFeature",
             "TYPENAME", "r:road", "BBOX", "0,0,1,1"},
        };
        for (String[] c: cases) {
            // Drops the expected text, leaving only the parameter pairs.
            String response = get(java.util.Arrays.copyOfRange(c, 1, c.length));
            // The response is included in the message so a failure shows what came back.
            assertTrue(c[0] + ": " + response, response.contains("<faultstring>") && response.contains(c[0]));
        }
    }

    @Test
    public void
    optionAnalyzerRules() {
        TelleviaServlet.TelleviaServletOptionAnalyzer opt = analyzer();
        assertTrue(opt.analyze());
        // With no arguments the defaults given to the constructor in analyzer come back.
        assertEquals(8080, opt.getPort());
        assertEquals("/tellevia", opt.getHttpLocalPart());
        assertFalse(opt.getHelp() || opt.getVersion());

        opt = analyzer("--port", "9090", "--http-local-part", "/x", "--help", "--version");
        assertTrue(opt.analyze());
        assertEquals(9090, opt.getPort());
        assertEquals("/x", opt.getHttpLocalPart());
        assertTrue(opt.getHelp() && opt.getVersion());

        // Rejected: a missing value, a non-number, and 0 and 65536, the values just outside the
        // TCP port range.
        for (String[] bad: new String[][] {{"--port"}, {"--port", "x"}, {"--port", "0"}, {"--port", "65536"},
                                            {"--http-local-part"}}) {
            assertFalse(String.join(" ", bad), analyzer(bad).analyze());
        }
    }

    private static TelleviaServlet.TelleviaServletOptionAnalyzer
    analyzer(String... args) {
        return new TelleviaServlet.TelleviaServletOptionAnalyzer(args, "TelleviaServlet", 8080, "/tellevia");
    }
}
