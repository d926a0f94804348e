/*
 * Serves one MISP request per instance. The constructor opens a PostgreSQL connection, and run
 * then parses the whole input as XML, dispatches on the root's local name to one handler, and
 * prints the response document. All handlers share that connection with autocommit off, so a
 * request's inserts are committed together, or are all rolled back when any step throws, in which
 * case a fault replaces the response. feature_type holds declarations, feature holds feature XML
 * as text, and coordinate_system_transformation holds affine matrices that GetFeature loads when a
 * query asks for another SRS.
 */
package tellevia.server;

import tellevia.auth.AuthenticationInfo;
import tellevia.geometry.AffineCoordinateSystemTransformation;
import tellevia.geometry.CoordinateSystem;
import tellevia.geometry.CoordinateSystemTransformationDictionary;
import tellevia.geometry.DrmPoint;
import tellevia.geometry.TransformationContext;
import tellevia.sql.DatabaseConnectionException;
import tellevia.util.LogWriter;
import tellevia.wfs.SOAPFaultDocumentBuilder;
import tellevia.xml.URI;
import tellevia.xml.UniversalName;
import tellevia.xml.util.XMLFormatConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static tellevia.xml.util.XMLFormatConverter.bindNamespaces;
import static tellevia.xml.util.XMLFormatConverter.children;
import static tellevia.xml.util.XMLFormatConverter.parse;
import static tellevia.xml.util.XMLFormatConverter.print;

/**
 * Carries out one MISP request document on the database, in one transaction, and writes the
 * response document; any failure answers a SOAP fault and stores nothing.
 */
public class ConnectionHandler {
    private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    private static final String XMLNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    /**
     * Order matters: matches maps the index in this list to a comparison, from 0 for equal through
     * 5 for greater or equal.
     */
    private static final List<String> COMPARISONS =
        List.of("PropertyIsEqualTo", "PropertyIsNotEqualTo", "PropertyIsLessThan",
                "PropertyIsGreaterThan", "PropertyIsLessThanOrEqualTo",
                "PropertyIsGreaterThanOrEqualTo");

    private InputStream in;
    private OutputStream out;
    /**
     * Opened in the constructor and closed by run, so a second run fails on the closed connection.
     */
    private Connection db;
    private long connectionID;

    /**
     * Connects to the database "jdbc:postgresql:" + dbName.
     */
    public
    ConnectionHandler(Object server, Object socket,
                      InputStream in, OutputStream out,
                      AuthenticationInfo authInfo,
                      String dbName, String dbUser, String dbPassword,
                      boolean option1, boolean option2, String mode,
                      boolean option3, boolean option4,
                      Object extension, long connectionID)
        throws DatabaseConnectionException {
        this.in = in;
        this.out = out;
        this.connectionID = connectionID;
        try {
            // A failed connection raises DatabaseConnectionException before any input is read.
            this.db = DriverManager.getConnection("jdbc:postgresql:" + dbName, dbUser, dbPassword);
        } catch (SQLException e) {
            throw new DatabaseConnectionException(e.getMessage());
        }
    }

    /**
     * Reads the request to the end of the input, writes the response, and closes the database
     * connection.
     */
    public void
    run() throws IOException {
        // try-with-resources closes the connection after the response is written, whether or not
        // the request succeeded.
        try (Connection c = this.db) {
            Document response;
            try {
                // With autocommit off, every insert of the request belongs to one transaction,
                // committed only after handle returns.
                c.setAutoCommit(false);
                // readAllBytes waits for the end of input, so the client has to close its sending
                // side, as DirectMispClient does with shutdownOutput, before a response comes
                // back.
                response = handle(parse(this.in.readAllBytes()).getDocumentElement());
                c.commit();
            } catch (Exception e) {
                LogWriter.qwrite("WARN", "connection ", this.connectionID, ": ", e);
                // Rolls back inserts this request has already made, so a Transaction that fails on
                // its third feature stores none.
                c.rollback();
                // String.valueOf turns a null exception message into the text "null".
                response = new SOAPFaultDocumentBuilder(String.valueOf(e.getMessage())).newDocument();
            }
            print(response, this.out);
        } catch (SQLException | ParserConfigurationException | TransformerException e) {
            // Database, parser-setup and printing errors raised outside the request handling are
            // rethrown as IOException.
            throw new IOException(e);
        }
    }

    private Document
    handle(Element request) throws Exception {
        // A root outside the MISP namespace gets the empty name, which falls to the default case
        // and becomes a fault.
        String name = URI.MISP.equals(request.getNamespaceURI()) ? request.getLocalName() : "";
        Document doc = XMLFormatConverter.newDocument();
        // The response root is the request name followed by Response, for example
        // misp:TransactionResponse.
        Element root = doc.createElementNS(URI.MISP, "misp:" + name + "Response");
        doc.appendChild(root);
        switch (name) {
        case "RegisterFeatureType":
            registerFeatureType(request);
            break;
        case "GetCapabilities":
            getCapabilities(append(root, "FeatureTypeList"));
            break;
        case "DescribeFeatureType":
            describeFeatureType(request, root);
            break;
        case "Transaction":
            append(root, "TotalInserted").setTextContent(String.valueOf(transaction(request)));
            break;
        case "GetFeature":
            getFeature(request, root);
            break;
        case "RegisterCoordinateSystemTransformation":
            registerTransformation(request);
            break;
        default:
            throw new IllegalArgumentException("unknown request " + request.getNodeName());
        }
        return doc;
    }

    private void
    registerFeatureType(Element request) throws Exception {
        // Every xsd:element of every xsd:schema becomes one row, keyed by the schema's
        // targetNamespace and the element's name; the stored text is parsed again by importStored
        // when the type is described.
        for (Element schema: children(request, XSD, "schema")) {
            for (Element declaration: children(schema, XSD, "element")) {
                update("INSERT INTO feature_type (namespace, local_name, declaration) VALUES (?, ?, ?)",
                       schema.getAttribute("targetNamespace"), declaration.getAttribute("name"),
                       XMLFormatConverter.toString(bindNamespaces(declaration)));
            }
        }
    }

    private void
    getCapabilities(Element list) throws SQLException {
        // Ordered by namespace, then by local name, so urn:example:rivers comes before
        // urn:example:roads.
        for (String[] type: query("SELECT namespace, local_name FROM feature_type"
                                  + " ORDER BY namespace, local_name")) {
            Element name = append(append(list, "FeatureType"), "Name");
            // Each Name declares its own ns1, so names from different namespaces can all use the
            // prefix ns1.
            name.setAttributeNS(XMLNS, "xmlns:ns1", type[0]);
            name.setTextContent("ns1:" + type[1]);
        }
    }

    private void
    describeFeatureType(Element request, Element root) throws Exception {
        Map<String, Element> schemas = new LinkedHashMap<String, Element>();
        for (Element typeName: children(request, URI.MISP, "TypeName")) {
            // A TypeName may list several comma-separated names, such as "ns1:road, ns1:lane", and
            // each one is resolved by UniversalName.valueOf against this TypeName element.
            for (String qname: typeName.getTextContent().split(",")) {
                UniversalName type = UniversalName.valueOf(typeName, qname.trim());
                // Looked up before anything is appended, so an unregistered type throws and turns
                // the whole request into a fault.
                String declaration = declaration(type);
                // One xsd:schema per namespace, kept in request order by the LinkedHashMap; types
                // of the same namespace share a schema.
                Element schema = schemas.get(type.getNamespaceURI());
                if (schema == null) {
                    schema = root.getOwnerDocument().createElementNS(XSD, "xsd:schema");
                    schema.setAttribute("targetNamespace", type.getNamespaceURI());
                    root.appendChild(schema);
                    schemas.put(type.getNamespaceURI(), schema);
                }
                schema.appendChild(importStored(root, declaration));
            }
        }
    }

    private int
    transaction(Element request) throws Exception {
        int total = 0;
        // Only misp:Insert children are accepted; any other operation faults the request and rolls
        // back the inserts of earlier operations.
        for (Element operation: children(request, null, null)) {
            if (! (URI.MISP.equals(operation.getNamespaceURI())
                   && operation.getLocalName().equals("Insert"))) {
                throw new IllegalArgumentException("unsupported operation " + operation.getNodeName());
            }
            for (Element feature: children(operation, null, null)) {
                // Called only for its check: an unregistered feature type throws here before
                // anything of that feature is inserted.
                declaration(new UniversalName(feature.getNamespaceURI(), feature.getLocalName()));
                update("INSERT INTO feature (namespace, local_name, content) VALUES (?, ?, ?)",
                       feature.getNamespaceURI(), feature.getLocalName(),
                       XMLFormatConverter.toString(bindNamespaces(feature)));
                // Adds one per inserted feature and becomes TotalInserted; the test's load inserts
                // three.
                total++;
            }
        }
        return total;
    }

    private void
    getFeature(Element request, Element root) throws Exception {
        for (Element query: children(request, URI.MISP, "Query")) {
            UniversalName type = UniversalName.valueOf(query, query.getAttribute("typeName"));
            declaration(type);
            // Only the first Filter child is used; when there is none, every feature of the type
            // matches.
            List<Element> filter = children(query, null, "Filter");
            TransformationContext context = null;
            // Without srsName, features are returned as stored; with it, the transformation table
            // is loaded once for this query.
            if (query.hasAttribute("srsName")) {
                context = new TransformationContext(TransformationContext.TransformationType.Conv,
                                                    new CoordinateSystem(query.getAttribute("srsName")));
                context.setCoordTransDictionary(dictionary());
            }
            // Rows come back by their id column, and the tests rely on this to see A before B.
            for (String[] row: query("SELECT content FROM feature"
                                     + " WHERE namespace = ? AND local_name = ? ORDER BY id",
                                     type.getNamespaceURI(), type.getLocalName())) {
                // Each stored feature is parsed and imported before filtering, because matches and
                // transformPoints work on DOM elements.
                Element feature = importStored(root, row[0]);
                if (filter.isEmpty() || matches(filter.get(0), feature)) {
                    if (context != null) {
                        transformPoints(feature, context);
                    }
                    root.appendChild(feature);
                }
            }
        }
    }

    /**
     * Evaluates a filter operator on a feature; a Filter holds operators as And does. Every
     * operand is evaluated, so that an unknown operator is a fault wherever it stands.
     */
    private static boolean
    matches(Element operator, Element feature) {
        String name = operator.getLocalName();
        List<Element> operands = children(operator, null, null);
        switch (name) {
        case "True":
            return true;
        case "Not":
            // Not looks only at its first operand; a Not with no operand throws
            // IndexOutOfBoundsException, which becomes a fault.
            return ! matches(operands.get(0), feature);
        case "Filter":
        case "And":
        case "Or":
            // Every operand is evaluated even after the result is settled; And and Filter return
            // all and Or returns any, so an empty And is true and an empty Or is false.
            boolean all = true;
            boolean any = false;
            for (Element operand: operands) {
                boolean m = matches(operand, feature);
                all &= m;
                any |= m;
            }
            return name.equals("Or") ? any : all;
        default:
            break;
        }
        int comparison = COMPARISONS.indexOf(name);
        if (comparison < 0) {
            throw new IllegalArgumentException("unsupported filter operator " + operator.getNodeName());
        }
        String property = children(operator, null, "PropertyName").get(0).getTextContent().trim();
        // Everything up to the first ':' is dropped, so r:lanes and lanes both select children
        // named lanes; without a colon, indexOf returns -1 and the substring starts at 0.
        List<Element> values = children(feature, null, property.substring(property.indexOf(':') + 1));
        // A feature without the property fails every comparison, PropertyIsNotEqualTo included.
        if (values.isEmpty()) {
            return false;
        }
        // Only the first matching child and the first Literal are compared.
        int c = compare(values.get(0).getTextContent(),
                        children(operator, null, "Literal").get(0).getTextContent());
        switch (comparison) {
        case 0: return c == 0;
        case 1: return c != 0;
        case 2: return c < 0;
        case 3: return c > 0;
        case 4: return c <= 0;
        default: return c >= 0;
        }
    }

    /**
     * Compares as numbers when both are numbers, else as text.
     */
    private static int
    compare(String value, String literal) {
        try {
            // "10" and "9" compare as numbers, so 10 > 9; "10" and "nine" fall back to text order,
            // where "1" precedes "n".
            return Double.compare(Double.parseDouble(value), Double.parseDouble(literal));
        } catch (NumberFormatException e) {
            return value.compareTo(literal);
        }
    }

    /**
     * Rewrites every gml:Point of a feature in the context's target system.
     */
    private static void
    transformPoints(Element feature, TransformationContext context) throws Exception {
        // Finds points at any depth, in document order.
        NodeList points = feature.getElementsByTagNameNS(URI.GML, "Point");
        for (int i = 0; i < points.getLength(); i++) {
            Element point = (Element) points.item(i);
            Element pos = (Element) point.getElementsByTagNameNS(URI.GML, "pos").item(0);
            String[] v = pos.getTextContent().trim().split("\\s+");
            // Three numbers make a 3D point and any other count uses the first two, so a position
            // with a single number throws and faults the request.
            DrmPoint p = (v.length == 3)
                ? new DrmPoint(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]))
                : new DrmPoint(Double.parseDouble(v[0]), Double.parseDouble(v[1]));
            // A point without srsName passes null as its system to the transformation context.
            p.setSrsName(point.hasAttribute("srsName") ? point.getAttribute("srsName") : null);
            DrmPoint q = (DrmPoint) context.transform(p);
            // Coordinates are written in Java's double format, such as "1.0 2.0", with z added
            // only when the result is 3D.
            pos.setTextContent(q.getX() + " " + q.getY() + (q.getDimension() == 3 ? " " + q.getZ() : ""));
            // Only the imported copy is changed; the stored feature row keeps its original
            // coordinates.
            point.setAttribute("srsName", q.getSrsName());
        }
    }

    private void
    registerTransformation(Element request) throws Exception {
        for (Element e: children(request, null, null)) {
            AffineCoordinateSystemTransformation t =
                affine(e.getAttribute("identifier"), e.getAttribute("sourceCRS"),
                       e.getAttribute("targetCRS"), e.getAttribute("sourceDimension"),
                       e.getAttribute("targetDimension"), e.getTextContent(),
                       e.getAttribute("transErrorDescription"));
            // The element's local name has to equal the transformation's own name, so each element
            // states which kind of transformation it is.
            if (! t.getTransformName().equals(e.getLocalName())) {
                throw new IllegalArgumentException("unsupported transformation " + e.getNodeName());
            }
            // The matrix is stored as t.encode() text, which dictionary later passes back to
            // affine as its numbers.
            update("INSERT INTO coordinate_system_transformation (identifier, source_crs, target_crs,"
                   + " source_dimension, target_dimension, matrix, trans_error_description)"
                   + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                   t.getIdentifier(), t.getSourceCS().getSrsName(), t.getTargetCS().getSrsName(),
                   t.getSourceDimension(), t.getTargetDimension(), t.encode(),
                   t.getTransformErrorDescription());
        }
    }

    private CoordinateSystemTransformationDictionary
    dictionary() throws SQLException {
        // Rebuilt from the table on every call on the same connection, so transformations
        // registered earlier in the uncommitted transaction are already visible.
        CoordinateSystemTransformationDictionary dictionary = new CoordinateSystemTransformationDictionary();
        for (String[] r: query("SELECT identifier, source_crs, target_crs, source_dimension,"
                               + " target_dimension, matrix, trans_error_description"
                               + " FROM coordinate_system_transformation")) {
            dictionary.add(affine(r[0], r[1], r[2], r[3], r[4], r[5], r[6]));
        }
        return dictionary;
    }

    /**
     * @param numbers targetDimension rows of targetDimension + 1 numbers, as encode() writes them.
     */
    private static AffineCoordinateSystemTransformation
    affine(String identifier, String sourceCRS, String targetCRS,
           String sourceDimension, String targetDimension, String numbers,
           String transErrorDescription) {
        // targetDimension sets the number of rows, and each row has one more column for
        // translation; for 2 that gives 2 x 3 = 6 numbers.
        int rows = Integer.parseInt(targetDimension);
        String[] v = numbers.trim().split("\\s+");
        if (v.length != rows * (rows + 1)) {
            throw new IllegalArgumentException("transformation " + identifier + " needs "
                                               + rows * (rows + 1) + " numbers, not " + v.length);
        }
        double[][] matrix = new double[rows][rows + 1];
        for (int i = 0; i < v.length; i++) {
            // Filled row by row: with rows 2, number 4 goes to row 4/3 = 1 and column 4%3 = 1.
            matrix[i / (rows + 1)][i % (rows + 1)] = Double.parseDouble(v[i]);
        }
        return new AffineCoordinateSystemTransformation(identifier, new CoordinateSystem(sourceCRS),
                                                        new CoordinateSystem(targetCRS),
                                                        Long.parseLong(sourceDimension), rows,
                                                        matrix, transErrorDescription);
    }

    /**
     * @return the stored declaration of a feature type; unknown type is a fault.
     */
    private String
    declaration(UniversalName type) throws SQLException {
        List<String[]> rows = query("SELECT declaration FROM feature_type"
                                    + " WHERE namespace = ? AND local_name = ?",
                                    type.getNamespaceURI(), type.getLocalName());
        // run turns an unknown type into a fault; when there are duplicate rows, the first row
        // returned is used.
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("unknown feature type " + type);
        }
        return rows.get(0)[0];
    }

    private static Element
    importStored(Element root, String xml) throws Exception {
        // The text is parsed as its own document and then imported deep, because nodes of another
        // document cannot be appended to the response.
        return (Element) root.getOwnerDocument().importNode(
            parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), true);
    }

    private static Element
    append(Element parent, String localName) {
        Element e = parent.getOwnerDocument().createElementNS(URI.MISP, "misp:" + localName);
        parent.appendChild(e);
        return e;
    }

    private List<String[]>
    query(String sql, Object... values) throws SQLException {
        // Closes both the statement and the result set even on error; every column is read as a
        // string, and SQL null stays null.
        try (PreparedStatement s = prepare(sql, values); ResultSet r = s.executeQuery()) {
            List<String[]> rows = new ArrayList<String[]>();
            while (r.next()) {
                String[] row = new String[r.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = r.getString(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private void
    update(String sql, Object... values) throws SQLException {
        try (PreparedStatement s = prepare(sql, values)) {
            s.executeUpdate();
        }
    }

    private PreparedStatement
    prepare(String sql, Object... values) throws SQLException {
        PreparedStatement s = this.db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // Values are bound to the ? placeholders in order from index 1, so request text never
            // becomes part of the SQL.
            s.setObject(i + 1, values[i]);
        }
        return s;
    }
}
