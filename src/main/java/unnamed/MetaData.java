package unnamed;

/**
 * Result of parsing a data tile's AnyMetaData document with MetaDataParser. The parser walks the
 * features it describes (routing, route guidance, public transport) but stores none of them, so a
 * tile only keeps this object to remember that its data was parsed.
 */
public class MetaData {
}
