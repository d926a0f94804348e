/*
 * Integration tests that run LorsaTo.main against a live database through both transports.
 * startServers starts the HTTP servlet and a direct socket server once per class, each on a free
 * port. Before every test, load empties the database, then registers two feature types and inserts
 * three features by passing MISP documents straight to ConnectionHandler. The tests capture
 * LorsaTo's standard output or its dump files and check the feature names in order, either by
 * replaying dumps into an empty database or by comparing the two transports.
 */
package lorsaTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import tellevia.auth.AuthenticationInfo;
import tellevia.server.ConnectionHandler;
import tellevia.server.TelleviaServlet;
import tellevia.util.PropertyReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LorsaTo against the real server: TelleviaServlet over HTTP, and ConnectionHandler on the
 * sockets that a direct port accepts; both on the database of db/start-postgres.sh.
 */
public class LorsaToTest
{
	/**
	 * ConnectionHandler.handle recognizes only requests in URI.MISP, so this literal has to match
	 * that value for load and the GetFeature checks to work.
	 */
	private static final String MISP = " xmlns:misp=\"http://www.infosharp.org/misp\"";
	private static final String ROADS = "urn:example:roads";
	private static String httpPort;
	private static String directPort;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception
	{
		PropertyReader.initialize(LorsaToTest.class.getClassLoader()
				.getResourceAsStream(PropertyReader.getDefaultPropertyFile()));
		// Port 0 lets the system pick a free port; the socket stays open for the whole class and
		// is served by a daemon thread.
		ServerSocket direct = new ServerSocket(0);
		directPort = "" + direct.getLocalPort();
		daemon(() -> {
			// Connections are served one at a time; any exception, including one from accept, ends
			// this thread.
			while (true) {
				try (Socket socket = direct.accept()) {
					handler(socket.getInputStream(), socket.getOutputStream()).run();
				} catch (Exception e) {
					return;
				}
			}
		});
		// The socket is bound and released only to learn a free port number to pass to the
		// servlet.
		try (ServerSocket s = new ServerSocket(0)) {
			httpPort = "" + s.getLocalPort();
		}
		daemon(() -> TelleviaServlet.main(new String[] {"--port", httpPort}));
		// Polls up to 100 times at 100 ms, about 10 seconds, until the HTTP port accepts a
		// connection; if it never does, setup still returns and the tests then fail on their own.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", Integer.parseInt(httpPort))) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	private static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private static ConnectionHandler handler(InputStream in, OutputStream out) throws Exception
	{
		// Only the streams and the tellevia.db.* properties vary; each call opens a fresh database
		// connection, which run closes.
		return new ConnectionHandler(null, null, in, out, new AuthenticationInfo(null),
				PropertyReader.getProperty("tellevia.db.name"),
				PropertyReader.getProperty("tellevia.db.uid"),
				PropertyReader.getProperty("tellevia.db.pass"),
				false, false, "test", true, false, null, 0L);
	}

	/** Carries out one request document on the database. */
	private static String handle(String request) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The request ends where the byte array ends, and that is how run's readAllBytes knows the
		// request is complete.
		handler(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out).run();
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void emptyDatabase() throws Exception
	{
		try (Connection c = DriverManager.getConnection(
					"jdbc:postgresql:" + PropertyReader.getProperty("tellevia.db.name"),
					PropertyReader.getProperty("tellevia.db.uid"),
					PropertyReader.getProperty("tellevia.db.pass"))) {
			// Clears all three tables, so each test starts from exactly what load inserts.
			c.createStatement().execute(
					"TRUNCATE feature_type, feature, coordinate_system_transformation");
		}
	}

	private static String feature(String ns, String type, String name, int lanes)
	{
		// Every feature uses the prefix t, which names relies on when it extracts the <t:name>
		// values.
		return "<t:" + type + " xmlns:t=\"" + ns + "\"><t:name>" + name + "</t:name><t:lanes>" +
			lanes + "</t:lanes></t:" + type + ">";
	}

	@Before
	public void load() throws Exception
	{
		// Registers road and river, then inserts A (1 lane), B (2 lanes) and X (0 lanes); the
		// insert has to follow registration because transaction rejects unknown types.
		emptyDatabase();
		handle("<misp:RegisterFeatureType" + MISP + ">" +
				"<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"" +
				ROADS + "\"><xsd:element name=\"road\"/></xsd:schema>" +
				"<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"" +
				"urn:example:rivers\"><xsd:element name=\"river\"/></xsd:schema>" +
				"</misp:RegisterFeatureType>");
		handle("<misp:Transaction" + MISP + "><misp:Insert>" +
				feature(ROADS, "road", "A", 1) + feature(ROADS, "road", "B", 2) +
				feature("urn:example:rivers", "river", "X", 0) +
				"</misp:Insert></misp:Transaction>");
	}

	/** Runs LorsaTo.main; @return what it writes to standard output. */
	private static String lorsaTo(String... args) throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		// An autoflushing UTF-8 PrintStream, so everything main prints is in dump before it is
		// decoded.
		System.setOut(new PrintStream(dump, true, "UTF-8"));
		try {
			LorsaTo.main(args);
		} finally {
			// Restored in finally so that a failing main does not leave System.out redirected for
			// later tests.
			System.setOut(stdout);
		}
		return dump.toString(StandardCharsets.UTF_8);
	}

	/** @return the feature names of a document, in order. */
	private static String names(String document)
	{
		List<String> names = new ArrayList<String>();
		// Captures the text up to the next '<', so a name that holds nested markup would be cut
		// short.
		Matcher m = Pattern.compile("<t:name>([^<]*)<").matcher(document);
		while (m.find()) {
			names.add(m.group(1));
		}
		return String.join(",", names);
	}

	private static String read(File file) throws IOException
	{
		return Files.readString(file.toPath());
	}

	/**
	 * Round trip: replaying the schema file and the transaction dump into an emptied database must
	 * recreate both types and all three features in their original order.
	 */
	@Test public void dumpAndSchemaLoadIntoAnEmptyDatabase() throws Exception
	{
		File schema = folder.newFile();
		String dump = lorsaTo("--http", "--port", httpPort, "--schema-dump-file", schema.getPath());
		emptyDatabase();
		assertTrue(handle(read(schema)).contains("RegisterFeatureTypeResponse"));
		assertTrue(handle(dump).contains("<misp:TotalInserted>3</misp:TotalInserted>"));
		assertEquals("A,B", names(handle("<misp:GetFeature" + MISP + " xmlns:r=\"" + ROADS +
				"\"><misp:Query typeName=\"r:road\"/></misp:GetFeature>")));
		assertEquals("X", names(handle("<misp:GetFeature" + MISP + " xmlns:r=\"urn:example:rivers" +
				"\"><misp:Query typeName=\"r:river\"/></misp:GetFeature>")));
	}

	/**
	 * Both transports must give identical dumps and schema files; X,A,B agrees with
	 * getCapabilities' ORDER BY namespace, where urn:example:rivers sorts before urn:example:roads
	 * because 'i' precedes 'o'.
	 */
	@Test public void directPortDumpsAsHttpDoes() throws Exception
	{
		File httpSchema = folder.newFile();
		File directSchema = folder.newFile();
		String dump = lorsaTo("--port", directPort, "--schema-dump-file", directSchema.getPath());
		assertEquals("X,A,B", names(dump));
		assertEquals(lorsaTo("-H", "-p", httpPort, "--schema-dump-file", httpSchema.getPath()), dump);
		assertEquals(read(httpSchema), read(directSchema));
	}

	/**
	 * With a dump directory, standard output stays empty, and the file name is
	 * {urn:example:roads}road escaped by FilePathConverter, where '{', ':' and '}' become %7B, %3A
	 * and %7D.
	 */
	@Test public void featureDumpDirHoldsOneTransactionPerFeatureType() throws Exception
	{
		File dir = new File(folder.getRoot(), "dump/dir");
		assertEquals("", lorsaTo("--http", "--port", httpPort, "--feature-dump-dir", dir.getPath(),
				"--schema-dump-file", folder.newFile().getPath()));
		String roads = read(new File(dir, "%7Burn%3Aexample%3Aroads%7Droad.misp"));
		assertTrue(roads.startsWith("<misp:Transaction"));
		assertEquals("A,B", names(roads));
		assertEquals("X", names(read(new File(dir, "%7Burn%3Aexample%3Arivers%7Driver.misp"))));
	}

	/**
	 * --feature takes a namespace and a local name and dumps only that type, so river X is absent.
	 */
	@Test public void featureOption() throws Exception
	{
		assertEquals("A,B", names(lorsaTo("--http", "--port", httpPort, "--feature", ROADS, "road",
				"--schema-dump-file", folder.newFile().getPath())));
	}

	/**
	 * The server compares lanes > 1 as numbers: A has 1 and X has 0, so only B (2) passes.
	 */
	@Test public void filterFileOption() throws Exception
	{
		File filter = folder.newFile();
		Files.writeString(filter.toPath(), "<Filter><PropertyIsGreaterThan><PropertyName>lanes" +
				"</PropertyName><Literal>1</Literal></PropertyIsGreaterThan></Filter>");
		assertEquals("B", names(lorsaTo("--http", "--port", httpPort, "--filter-file",
				filter.getPath(), "--schema-dump-file", folder.newFile().getPath())));
	}

	private static LorsaTo.LorsaToOptionAnalyzer analyzer(String... args)
	{
		// These are the defaults that optionAnalyzerRules checks: host localhost, port 5050, HTTP
		// off and schema file schema.xml.
		return new LorsaTo.LorsaToOptionAnalyzer(args, "LorsaTo", "localhost", 5050, false,
				"tellevia", "schema.xml");
	}

	@Test public void optionAnalyzerRules()
	{
		LorsaTo.LorsaToOptionAnalyzer opt = analyzer();
		assertTrue(opt.analyze());
		assertEquals("localhost", opt.getHost());
		assertEquals(5050, opt.getPort());
		assertFalse(opt.getHttp() || opt.getHelp() || opt.getDebug());
		assertEquals("schema.xml", opt.getSchemaDumpFile());

		// Every option at once, with long and short forms mixed; --feature consumes two values,
		// reported as {urn:n}f.
		opt = analyzer("-h", "example", "-p", "1", "-H", "-L", "x", "--help", "--debug",
				"--feature", "urn:n", "f", "--filter-file", "ff", "--feature-dump-dir", "d",
				"--schema-dump-file", "s");
		assertTrue(opt.analyze());
		assertEquals("example", opt.getHost());
		assertEquals(1, opt.getPort());
		assertTrue(opt.getHttp() && opt.getHelp() && opt.getDebug());
		assertEquals("x", opt.getHttpAddressLocalPart());
		assertEquals("{urn:n}f", opt.getFeatureName().toString());
		assertEquals("ff", opt.getFilterFilePath());
		assertEquals("d", opt.getFeatureDumpDir());
		assertEquals("s", opt.getSchemaDumpFile());

		// Each case must make analyze return false: a non-numeric port, an option missing its
		// value, --feature with only one value, and an unknown option.
		for (String[] bad: new String[][] {{"--port", "x"}, {"--host"}, {"--feature", "urn:n"},
				{"--filter-file"}, {"--schema-dump-file"}, {"--feature-dump-dir"}, {"-L"}, {"--bogus"}}) {
			assertFalse(String.join(" ", bad), analyzer(bad).analyze());
		}
	}
}
