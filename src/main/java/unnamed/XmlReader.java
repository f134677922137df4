package unnamed;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML document and hands its start tags, end tags and text to an XmlDefaultHandler in
 * document order. Text that is only whitespace (the indentation between tags) is not handed on.
 * A malformed document or a failed read ends the parse with an IllegalStateException; whatever
 * the handler throws passes out unchanged.
 */
public final class XmlReader {

    private XmlReader() {
    }

    /**
     * Parses the characters of reader; the reader's own decoding decides the charset, so an
     * encoding named in the XML declaration is not used.
     */
    public static void parse(XmlDefaultHandler handler, Reader reader) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            // Wrapped like every other parse failure, so callers catch one exception type.
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        }
        parse(handler, parser);
    }

    /**
     * Parses from the parser's current position to the end of its document.
     */
    public static void parse(XmlDefaultHandler handler, XmlPullParser parser) {
        try {
            // Starts from the current event, so a parser already moved on continues where it
            // stands.
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    handler.startElement(parser.getName(), new Attributes(parser));
                    break;
                case XmlPullParser.END_TAG:
                    handler.endElement(parser.getName());
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace-only text is skipped. Text with any other character is passed
                    // whole, surrounding whitespace included.
                    if (!parser.isWhitespace()) {
                        // next() joins adjacent text, entities and CDATA, so the whole text
                        // between two tags arrives in one call.
                        char[] text = parser.getText().toCharArray();
                        // A fresh array on each call, filled completely, so length is always its
                        // full size.
                        handler.characters(text, text.length);
                    }
                    break;
                default:
                    break;
                }
                // next(), not nextToken(): comments and processing instructions never reach the
                // handler.
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
