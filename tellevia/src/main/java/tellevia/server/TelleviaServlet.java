/*
 * Serves a WFS interface over HTTP, either inside a servlet container or as an embedded Jetty
 * server started by main. GET requests are checked from query parameters and rewritten into an XML
 * request string, while POST bodies are passed on unchanged; both go through handleConnection to a
 * new ConnectionHandler. Each request first runs a one-time setup of properties, logging and
 * implementation switches, then builds an AuthenticationInfo from the container's remote user.
 * Problems found before handling are written back as a SOAP fault document. The nested option
 * analyzer parses the command-line flags that main uses to configure the embedded server.
 */
package tellevia.server;

import tellevia.auth.AuthenticationInfo;
import tellevia.global_switch.ImplementationSwitches;
import tellevia.sql.DatabaseConnectionException;
import tellevia.util.FatalException;
import tellevia.util.LogWriter;
import tellevia.util.ParseException;
import tellevia.util.PortNumberValidator;
import tellevia.util.PropertyReader;
import tellevia.wfs.SOAPFaultDocumentBuilder;
import tellevia.xml.URI;
import tellevia.xml.util.XMLFormatConverter;
import tellevia.xml.util.XPointerUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * WFS インターフェイス（サーブレット）．
 *
 * <p>Servlet コンテナ用 WFS インターフェイス．
 */
public class TelleviaServlet extends HttpServlet {
    /** シリアルUID．
     * 
     * 逐次化可能なクラスであることだけ主張している．
     * 逐次化可能でないオブジェクトを持っているので，逐次化ができるかどうかは微妙． */
    private static final long serialVersionUID = 0L;

    /**
     * Shared by all requests on this servlet instance; each handleConnection call takes the next
     * value, so connection IDs start at 0 and no two requests on one instance get the same ID,
     * even when they run at once.
     */
    private final AtomicLong connectionID = new AtomicLong(0L);
    /**
     * Static, so the setup in initializeEnvironment runs once per loaded class rather than once
     * per servlet instance.
     */
    private static boolean initialized = false;

    /**
     * Sets the flag only after all three setup steps return, so if one throws FatalException the
     * flag stays false and the next request tries the whole setup again.
     */
    private synchronized void
    initializeEnvironment() throws FatalException {
        if (! initialized) {
            PropertyReader.initialize(this.getClass().getClassLoader().
                                      getResourceAsStream(PropertyReader.
                                                          getDefaultPropertyFile()));
            LogWriter.initialize(this.getClass().getClassLoader().
                                 getResource(PropertyReader.
                                             getDefaultPropertyFile()));
            ImplementationSwitches.createInstance();
            initialized = true;
        }
    }

    /**
     * Rejects bad or missing parameters with a SOAP fault and returns; a valid request is
     * converted to the XML form a POST would carry and run through the same handler.
     */
    @Override
    public void
    doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        try {
            initializeEnvironment();
        } catch (FatalException e) {
            throw new IOException("configuration error: "+e.getMessage());
        }

        // getQueryString may be null, which is logged as "query = [null]".
        LogWriter.qwrite("INFO", "query = [" + request.getQueryString() + "]");

        response.setContentType("text/xml; charset=UTF-8");

        AuthenticationInfo authInfo = this.getAuthenticatedInfo(request);
        LogWriter.qwrite("INFO",
                         "auth = ", authInfo.certificated(), ", ",
                         "user = [", authInfo.getAuthenticatedAccount().getName(), "]");

        // A query string of exactly "wsdl" is answered before any parameter checks, so SERVICE and
        // VERSION are not needed for it.
        if (request.getQueryString() != null
            && request.getQueryString().equals("wsdl")) {
            response.getOutputStream().print(this.getWSDL());
            return;
        }

        // ---- パラメータの解釈と妥当性チェック ----

        // サービスの判定
        String service = this.getParameter(request, "SERVICE");
        String version = this.getParameter(request, "VERSION");
        String req = this.getParameter(request, "REQUEST");
        String namespaceString = this.getParameter(request, "NAMESPACE");

        // WFS and MISP are both accepted and lead to identical handling below.
        if (service == null) {
            this.returnError("no SERVICE parameter found. add SERVICE parameter.\n"
                             +" format: SERVICE=WFS",
                             response);
            return;
        } else if (!service.equals("WFS") && !service.equals("MISP")) {
            this.returnError("SERVICE type ["+service+"] unsupported, "
                             +"expected was WFS or MISP",
                             response);
            return;
        }

        // VERSION may be omitted only for GetCapabilities; for example REQUEST=GetFeature with no
        // VERSION gets a fault, while VERSION=2.0.0 is refused for any request.
        if (version == null) {
            if (req == null || !req.equals("GetCapabilities")) {
                this.returnError("no VERSION parameter found. add VERSION parameter.\n"
                                 +" format: VERSION=1.1.0",
                                 response);
                return;
            }
        } else if (!version.equals("1.1.0") && !version.equals("1.0.0")) {
            this.returnError("VERSION ["+version+"] not supported,"
                             +" use VERSION=1.1.0 or 1.0.0",
                             response);
            return;
        }

        // 名前空間の判定
        Map<String, String> namespaceMap;
        namespaceString = this.getParameter(request, "NAMESPACE");
        // With no NAMESPACE the map is empty, so the generated request declares only the built-in
        // prefixes.
        if (namespaceString == null) {
            namespaceMap = new TreeMap<String, String>();
        } else {
            try {
                // A malformed NAMESPACE value is reported with the parser's own message as the
                // fault text.
                namespaceMap = XPointerUtil.parseXmlnsString(namespaceString);
            } catch (ParseException e) {
                this.returnError(e.getMessage(), response);
                return;
            }
        }

        // 要求の判定
        if (req == null) {
            this.returnError("no REQUEST found. add REQUEST parameter.",
                             response);
            return;
        }

        // Every branch either sets reqStr or writes a fault and returns; the builders signal
        // missing TYPENAME or a BBOX with IOException, which the catch below turns into a fault.
        String reqStr = null;
        try {
            if (req.equals("GetCapabilities")) {
                reqStr = "<_misp:GetCapabilities xmlns:_misp=\""+URI.MISP+"\"/>";
            } else if (req.equals("DescribeFeatureType")) {
                reqStr = getDescribeFeatureTypeRequest(request, namespaceMap);
            } else if (req.equals("GetFeature")) {
                reqStr = getGetFeatureRequest(request, namespaceMap);
            } else if (req.equals("Transaction") || req.equals("RegisterFeatureType")
                       || req.equals("RegisterCoordinateSystemTransformation")) {
                // These operations are refused over GET, and the fault asks the client to use POST
                // instead.
                this.returnError("REQUEST ["+req+"] by http GET method"
                                 +" not supported."
                                 +" Use http POST instead.",
                                 response);
                return;
            } else {
                this.returnError("bad REQUEST ["+req+"]", response);
                return;
            }
            System.err.println(reqStr);
            // The built request is encoded as UTF-8 bytes so that GET and POST share one execution
            // path from here on.
            this.handleConnection(new ByteArrayInputStream(reqStr.getBytes(StandardCharsets.UTF_8)),
                                  response.getOutputStream(),
                                  authInfo);
            return;
        } catch (IOException e) {
            // This also catches IOExceptions from handleConnection, such as a wrapped database
            // connection failure, and reports them as a fault.
            this.returnError(e.getMessage(), response);
            return;
        }
    }

    /**
     * The body is handed over untouched as the XML request; no parameter checks apply, and the
     * content type is set before any output is written.
     */
    @Override
    public void
    doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        try {
            initializeEnvironment();
        } catch (FatalException e) {
            throw new IOException("configuration error: "+e.getMessage());
        }

        response.setContentType("text/xml; charset=UTF-8");

        this.handleConnection(request.getInputStream(), response.getOutputStream(),
                              getAuthenticatedInfo(request));
    }

    /**
     * Uses the container's remote user name, which is null when the request is not authenticated;
     * the auth type and principal are logged only for debugging.
     */
    private AuthenticationInfo
    getAuthenticatedInfo(HttpServletRequest request) {
        String authName = request.getRemoteUser();

        LogWriter.qwrite("DEBUG", "AuthType = ["+request.getAuthType()+"]");
        LogWriter.qwrite("DEBUG", "UserPrincipal = ["+request.getUserPrincipal()+"]");
        LogWriter.qwrite("DEBUG", "RemoteUser = ["+authName+"]");

        if (authName != null) {
            // 認証済みのユーザの場合
            LogWriter.qwrite("INFO", "authenticated name = ["+authName+"]");
        } else {
            // 認証されていないユーザの場合
            LogWriter.qwrite("INFO", "not authenticated");
        }

        // The name is passed through as is, including null for an unauthenticated request.
        return new AuthenticationInfo(authName);
    }

    /**
     * 入力ストリームから XML を読んでオペピを実行し，出力ストリームに結果を出力．
     *
     * @param   in              入力ストリーム
     * @param   out             出力ストリーム
     */
    private void
    handleConnection(InputStream in, OutputStream out, AuthenticationInfo authInfo)
        throws IOException {
        ConnectionHandler c;

        try {
            // A new handler is built for each request, with database name, user and password read
            // from properties and the next connection ID taken from the shared counter.
            c = new ConnectionHandler(null, null,
                                      in, out,
                                      authInfo,
                                      PropertyReader.getProperty("tellevia.db.name"),
                                      PropertyReader.getProperty("tellevia.db.uid"),
                                      PropertyReader.getProperty("tellevia.db.pass"),
                                      false, false, "servlet", true, false,
                                      null, connectionID.getAndIncrement());
        } catch (DatabaseConnectionException e) {
            // In doGet this becomes a SOAP fault through the catch there; in doPost it propagates
            // to the container.
            throw new IOException(e.getMessage());
        }
        // run executes on the calling request thread, so the response has been written when this
        // method returns.
        c.run();
        c = null;
        // An optional full garbage collection after each request, turned on or off by the
        // implementation switches.
        if (ImplementationSwitches.instance().getDoFullGC()) {
            // GCを試みる．
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Builds a SOAP fault around the message and prints it to the response; callers have already
     * set the XML content type. A parser or transformer failure is only printed to standard error
     * and nothing is written.
     */
    private void
    returnError(String errorMessage, HttpServletResponse response)
        throws IOException {
        try {
            XMLFormatConverter.print(new SOAPFaultDocumentBuilder(errorMessage).
                                     newDocument(),
                                     response.getOutputStream());
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The root element declares _misp plus every NAMESPACE entry; a null key becomes the default
     * namespace. For example, the entry a to urn:x adds xmlns:a="urn:x", and the null key with
     * urn:y adds xmlns="urn:y".
     */
    private String
    getDescribeFeatureTypeRequest(HttpServletRequest request, Map<String, String> namespaceMap)
        throws IOException { 
        String typeNameParam = this.getParameter(request, "TYPENAME");

        if (typeNameParam == null) {
            throw new IOException("no TYPENAME parameter found. add TYPENAME parameter.");
        }

        StringBuilder buf = new StringBuilder();
        buf.append("<_misp:DescribeFeatureType xmlns:_misp=\""+URI.MISP+"\"");
        for (Map.Entry<String, String> e: namespaceMap.entrySet()) {
            buf.append(" ");
            if (e.getKey() == null) {
                buf.append("xmlns=\""); buf.append(e.getValue()); buf.append("\"");
            } else {
                buf.append("xmlns:"); buf.append(e.getKey());
                buf.append("=\""); buf.append(e.getValue()); buf.append("\"");
            }
        }
        buf.append(">\n");

        buf.append(" "); // indent

        // TODO: エンコーディングが必要か?
        buf.append("<_misp:TypeName>");
        // TYPENAME is inserted verbatim as the element text, so any prefix it uses must be
        // declared through NAMESPACE.
        buf.append(typeNameParam);
        buf.append("</_misp:TypeName>");

        buf.append("</_misp:DescribeFeatureType>");

        return buf.toString();
    }

    /**
     * Requires TYPENAME, then builds a GetFeature with one Query for that type, declaring _misp,
     * _gml and the NAMESPACE entries on the root.
     */
    private String
    getGetFeatureRequest(HttpServletRequest request, Map<String, String> namespaceMap)
        throws IOException {
        String typeNameParam = this.getParameter(request, "TYPENAME");

        if (typeNameParam == null) {
            throw new IOException("no TYPENAME parameter found. add TYPENAME parameter.");
        }

        String bbox = this.getParameter(request, "BBOX");
        String filter = this.getParameter(request, "FILTER");

        // BBOX together with FILTER is refused, and BBOX alone is refused next, so only a FILTER
        // or no filter at all gets past these checks.
        if (bbox != null && filter != null) {
            throw new IOException("BBOX and FILTER is exclusive.");
        }

        if (bbox != null) {
            throw new IOException("BBOX parameter is not supported yet.");
        }

        StringBuilder buf = new StringBuilder();
        buf.append("<_misp:GetFeature xmlns:_misp=\""+URI.MISP+"\"");
        // _gml is always declared so that a FILTER can use that prefix without listing it in
        // NAMESPACE.
        buf.append(" xmlns:_gml=\""+URI.GML+"\"");
        for (Map.Entry<String, String> e: namespaceMap.entrySet()) {
            buf.append(" ");
            if (e.getKey() == null) {
                buf.append("xmlns=\""); buf.append(e.getValue()); buf.append("\"");
            } else {
                buf.append("xmlns:"); buf.append(e.getKey());
                buf.append("=\""); buf.append(e.getValue()); buf.append("\"");
            }
        }
        buf.append(">\n");

        buf.append(" "); // indent

        // TODO: エンコーディングが必要か?
        buf.append("<_misp:Query typeName=\"");
        buf.append(typeNameParam);
        buf.append("\">\n");

        // FILTER text is copied verbatim as the Query child, so it must be a complete filter
        // element whose prefixes are declared on the root.
        if (filter != null) {
            buf.append(filter);
        } else if (bbox != null) {
            String[] values = bbox.split(",");
            if (values.length != 4) {
                throw new IOException("invalid BBOX parameter.");
            }
            // TODO: BBOX 要求を実装する．
        } else {
            // With no FILTER, a filter that is always true is sent, asking for every feature of
            // the type.
            buf.append("  <_misp:Filter>\n");
            buf.append("   <_misp:True/>\n");
            buf.append("  </_misp:Filter>\n");
        }

        buf.append(" </_misp:Query>\n");
        buf.append("</_misp:GetFeature>");

        LogWriter.qwrite("INFO", "wfs query = [" + buf.toString() + "]");

        return buf.toString();
    }

    /**
     * Returns a fixed wsdl:definition element with no content.
     */
    private String
    getWSDL()
        throws IOException {
        StringBuilder buf = new StringBuilder();
        buf.append("<wsdl:definition xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\">");
        buf.append("</wsdl:definition>");

        return buf.toString();
    }

    /**
     * Tries the name as given, which is upper case at every call site here, then its all-lowercase
     * form; "service=WFS" is found on the second try, but mixed case such as "Service" is not
     * matched.
     */
    private String
    getParameter(HttpServletRequest request, String paramName) {
        String value = request.getParameter(paramName);
        if (value == null) {
            // invoke again with lowercase parameter name
            value = request.getParameter(paramName.toLowerCase());
        }
        return value;
    }

    /**
     * Construct with the arguments and defaults, call analyze once, then read the results through
     * the getters.
     */
    public static class TelleviaServletOptionAnalyzer {
        private String[] args;
        private String programName;
        private boolean helpFlag;
        private boolean versionFlag;
        private int defaultPortNumber;
        private int portNumber;
        private String defaultHttpLocalPart;
        private String httpLocalPart;

        /**
         * Port and local part start at their defaults, so they stay unchanged when the matching
         * option is absent.
         */
        TelleviaServletOptionAnalyzer(String[] args,
                                    String programName,
                                    int defaultPortNumber,
                                    String defaultHttpLocalPart) {
            this.args = args.clone();
            this.programName = programName;
            this.helpFlag = false;
            this.versionFlag = false;
            this.defaultPortNumber = defaultPortNumber;
            this.portNumber = defaultPortNumber;
            this.defaultHttpLocalPart = defaultHttpLocalPart;
            this.httpLocalPart = defaultHttpLocalPart;
        }

        public boolean
        analyze() {
            // Unknown arguments are skipped silently; analyze returns false only when --port or
            // --http-local-part has no following value or the port is invalid.
            for (int i = 0; i < this.args.length; i++) {
                String arg = this.args[i];
                // Counts the arguments after the current one; for args {"--port"} at i = 0 this is
                // 0, so analysis fails.
                int numArgs = this.args.length - i - 1;
                if (arg.equals("--help")) {
                    this.helpFlag = true;
                } else if (arg.equals("--version")) {
                    this.versionFlag = true;
                } else if (arg.equals("--port")) {
                    if (numArgs < 1) return false;
                    // Skips past the value so it is not read again as an option.
                    i++;
                    this.portNumber = this.parsePortNumber(this.args[i]);
                    // -1 is the failure result from parsePortNumber.
                    if (this.portNumber < 0) return false;
                } else if (arg.equals("--http-local-part")) {
                    if (numArgs < 1) return false;
                    i++;
                    this.httpLocalPart = this.args[i];
                }
            }
            return true;
        }

        /**
         * Returns the port, or -1 when the text is not an integer or PortNumberValidator rejects
         * it; both cases are logged and printed to standard error.
         */
        private int
        parsePortNumber(String value) {
            int p;
            try {
                p = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LogWriter.qwrite("ERROR", "invalid port number: ", value);
                System.err.println("invalid port number: "+value);
                return -1;
            }
            if (! PortNumberValidator.check(p)) {
                LogWriter.qwrite("ERROR", "invalid port number, out of range: ", value);
                System.err.println("invalid port number, out of range: "+value);
                return -1;
            }
            return p;
        }

        /**
         * Shows the defaults given at construction, not any values parsed by analyze.
         */
        public void
        printHelp(OutputStream out) {
            String mes = "";
            mes += "Usage: ";
            mes += this.programName + " [options]";
            mes += "\n";
            mes += "Possible options are:\n";
            mes += "      --help\n";
            mes += "      --version\n";
            mes += "      --port PORT (default: "+this.defaultPortNumber+")";
            mes += "\n";
            mes += "      --http-local-part (default: \"";
            mes += this.defaultHttpLocalPart + "\")";
            mes += "\n";
            new PrintStream(out).print(mes);
        }

        public boolean getHelp() { return this.helpFlag; }
        public boolean getVersion() { return this.versionFlag; }
        public int getPort() { return this.portNumber; }
        public String getHttpLocalPart() { return this.httpLocalPart; }
    }

    /**
     * Defaults used by main: Jetty listens on 8080 and the servlet is mapped at "/tellevia" unless
     * options override them.
     */
    private static final int DEFAULT_JETTY_PORT = 8080;
    private static final String DEFAULT_HTTP_LOCAL_PART = "/tellevia";

    public static void main(String[] args) {
        // Analyze options
        TelleviaServletOptionAnalyzer opt = new TelleviaServletOptionAnalyzer(args, "TelleviaServlet",
                                                                          DEFAULT_JETTY_PORT,
                                                                          DEFAULT_HTTP_LOCAL_PART);
        // A parse failure prints usage and exits with status 1; otherwise --help wins over
        // --version, and both exit with status 0.
        if (! opt.analyze()) {
            opt.printHelp(System.err);
            System.exit(1);
        } else if (opt.getHelp()) {
            opt.printHelp(System.err);
            System.exit(0);
        } else if (opt.getVersion()) {
            System.out.println(TelleviaVersion.getVersion());
            System.exit(0);
        }

        // Create new embedded jetty server
        Server server = new Server(opt.getPort());

        // Create servlet context handler
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The context keeps sessions, and the servlet is mapped at the chosen local part path.
        server.setHandler(context);

        // Register Tellevia servlet
        context.addServlet(new ServletHolder(new TelleviaServlet()), opt.getHttpLocalPart());

        // Start server
        try {
            // join blocks the main thread until the server stops; a startup failure is printed and
            // main returns.
            server.start();
            server.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
