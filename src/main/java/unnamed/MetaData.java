package unnamed;

/**
 * Result of parsing a data tile's AnyMetaData document with MetaDataParser: the routing and public
 * transport flags of its features (text "1" sets them). A tile also keeps this object to remember
 * that its data was parsed.
 */
public class MetaData {
    /**
     * Both stay false for a tile whose metadata does not set them.
     */
    public boolean routing;
    public boolean publicTransport;
}
