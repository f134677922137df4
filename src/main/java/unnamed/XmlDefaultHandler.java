package unnamed;

/**
 * Base of the handlers that XmlReader feeds with the parts of an XML document. Each callback
 * does nothing unless a handler overrides it.
 */
public abstract class XmlDefaultHandler {

    /**
     * Called at each start tag (also for an empty-element tag) with its name and attributes.
     */
    public void startElement(String name, Attributes attributes) {
    }

    /**
     * Called at each end tag; an empty-element tag gets one right after its start.
     */
    public void endElement(String name) {
    }

    /**
     * Called with the text between two tags, held in the first length chars of chars.
     */
    public void characters(char[] chars, int length) {
    }
}
