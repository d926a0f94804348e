/*
 * A value pairing a namespace URI with a local name: equality and hashing use both parts, either
 * of which may be null, and toString writes the {uri}local form. valueOf builds one from a QName
 * by resolving its prefix against the namespaces in scope at a DOM element.
 */
package tellevia.xml;

import tellevia.util.EqualChecker;

import java.util.Objects;

import org.w3c.dom.Element;

/**
 * A name in a namespace, written {namespaceURI}localName.
 */
public class UniversalName {
    private String namespaceURI;
    private String localName;

    public
    UniversalName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    /**
     * Resolves a QName where an element stands; an unprefixed name takes the default namespace
     * there.
     */
    public static UniversalName
    valueOf(Element context, String qname) {
        // For "gml:Point" colon is 3, giving prefix "gml" and local name "Point"; for "Point"
        // colon is -1, so the prefix is null and substring(0) keeps the whole name.
        int colon = qname.indexOf(':');
        String prefix = (colon < 0) ? null : qname.substring(0, colon);
        // A null prefix asks the DOM for the default namespace; an undeclared prefix yields a null
        // URI rather than an error.
        return new UniversalName(context.lookupNamespaceURI(prefix), qname.substring(colon + 1));
    }

    public String getNamespaceURI() { return this.namespaceURI; }
    public String getLocalName() { return this.localName; }

    @Override
    public boolean
    equals(Object o) {
        return o instanceof UniversalName
            && EqualChecker.equals(this.namespaceURI, ((UniversalName) o).namespaceURI)
            && EqualChecker.equals(this.localName, ((UniversalName) o).localName);
    }

    @Override
    public int
    hashCode() {
        // Hashes the same two fields that equals compares, nulls allowed, so equal names hash
        // alike.
        return Objects.hash(this.namespaceURI, this.localName);
    }

    @Override
    public String
    toString() {
        return "{" + this.namespaceURI + "}" + this.localName;
    }
}
