package unnamed;

import org.xmlpull.v1.XmlPullParser;

/**
 * The attributes of one start tag, copied from the parser so they can be looked up by name.
 */
public final class Attributes {

    private final String[] names;
    private final String[] values;

    /**
     * Copied at once, because the parser's attribute accessors move on to the next tag's
     * attributes.
     */
    public Attributes(XmlPullParser parser) {
        int count = parser.getAttributeCount();
        names = new String[count];
        values = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = parser.getAttributeName(i);
            values[i] = parser.getAttributeValue(i);
        }
    }

    /**
     * Returns the value of the named attribute, or null when the tag has no attribute of that name.
     */
    public String getValue(String name) {
        for (int i = 0; i < names.length; i++) {
            // An exact, case-sensitive match with no namespace handling; when a name occurs twice
            // the first one wins.
            if (names[i].equals(name)) {
                return values[i];
            }
        }
        return null;
    }
}
