/*
 * Two namespace URI strings, kept as constants for namespace-aware element names.
 */
package tellevia.xml;

/**
 * Namespace URIs.
 */
public class URI {
    public static final String MISP = "http://www.infosharp.org/misp";
    public static final String GML = "http://www.opengis.net/gml";
}
