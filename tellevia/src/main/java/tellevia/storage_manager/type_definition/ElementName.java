package tellevia.storage_manager.type_definition;

import tellevia.xml.UniversalName;

/**
 * The name of an element, such as a feature type.
 */
public class ElementName {
    /**
     * Set once by the constructor, and no setter changes it; when null, toString throws.
     */
    private UniversalName universalName;

    public
    ElementName(UniversalName universalName) {
        this.universalName = universalName;
    }

    public UniversalName
    getUniversalName() {
        return this.universalName;
    }

    @Override
    public String
    toString() {
        // Reads as {namespaceURI}localName, e.g. {urn:example:roads}road.
        return this.universalName.toString();
    }
}
