/*
 * Parses a metadata XML document, gzipped or plain, into a MetaData whose routing and
 * publicTransport flags come from the text of routing and routing_public_transport elements under
 * AnyMetaData and then features. A pull parser feeds its events to a hand-written state machine.
 * The integer i holds the current position in the element tree: a start tag moves it down only
 * when it is the expected child, and the matching end tag moves it back up. Tags not in the table
 * leave i unchanged. On any failure the stream is closed and the original throwable is rethrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.yandex.yandexmapkit.utils.Utils;

public class MetaDataParser
{

    private List items = new ArrayList();

    public void skipItems()
    {
        for (Object item : items) { }
    }


    public MetaData parse(byte data[])
    {
        InputStream source = null;
        try
        {
            MetaData metadata = new MetaData();
            // A null array fails here with NullPointerException, which the catch below rethrows.
            InputStream inputstream = new ByteArrayInputStream(data);
            // When the data is gzipped, the bytes are read through GZIPInputStream. Otherwise
            // the raw bytes go straight to the XML parser.
            if(Utils.isGzipped(data))
            {
                source = new GZIPInputStream(inputstream);
            } else
            {
                source = inputstream;
            }

            XmlPullParserFactory factory;
            XmlPullParser parser;
            factory = XmlPullParserFactory.newInstance();
            // With namespace processing, getName returns the local name, so prefixed tags still
            // match the plain names below.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(source, null);

            // 0 outside, 1 AnyMetaData, 2 features, 3 routing, 23 routing_public_transport, 27
            // routeguidance; 6 to 14 follow GeoObject and its children, where text sets nothing.
            int i = 0;
            String name;
            // Starting from getEventType also handles the START_DOCUMENT event; the loop ends at
            // END_DOCUMENT.
            for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG: // '\002'
                        name = parser.getName();
                        parser.getNamespace();

                        // Only the expected child moves the state down, so a routing tag directly
                        // under AnyMetaData, in state 1, is ignored and its text cannot set the
                        // flag.
                        if(i == 0 && "AnyMetaData".equals(name))
                        {
                            i = 1;
                        } else
                        if(i == 1 && "features".equals(name))
                        {
                            i = 2;
                        } else
                        if(i == 2 && "routing".equals(name))
                        {
                            i = 3;
                        } else
                        if(i == 2 && "routeguidance".equals(name))
                        {
                            i = 27;
                        } else
                        if(i == 0 && "GeoObject".equals(name))
                        {
                            i = 6;
                        } else
                        if(i == 6 && "AnyMetaData".equals(name))
                        {
                            i = 7;
                        } else
                        if(i == 7 && "type".equals(name))
                        {
                            i = 8;
                        } else
                        if(i == 7 && "catid".equals(name))
                        {
                            i = 9;
                        } else
                        if(i == 7 && "id".equals(name))
                        {
                            i = 10;
                        } else
                        if(i == 6 && "name".equals(name))
                        {
                            i = 11;
                        } else
                        if(i == 6 && "description".equals(name))
                        {
                            i = 12;
                        } else
                        if(i == 6 && "Point".equals(name))
                        {
                            i = 13;
                        } else
                        if(i == 13 && "pos".equals(name))
                        {
                            i = 14;
                        } else
                        if(i == 2 && "routing_public_transport".equals(name))
                        {
                            i = 23;
                        }
                        // An unknown child tag leaves i unchanged, so the text in
                        // <routing><x>1</x></routing> still counts as routing text.
                        break;

                    case XmlPullParser.END_TAG: // '\003'
                    case XmlPullParser.TEXT: // '\004'
                        name = parser.getName();
                        parser.getNamespace();

                        // Each end tag returns to the parent state only if it closes the element
                        // that entered the current state. For example, "routing" takes state 3
                        // back to 2. Text has no name, so it matches no end tag and reaches the
                        // eventType == TEXT branch, which reads the routing flags.
                        if(i == 1 && "AnyMetaData".equals(name))
                        {
                            i = 0;
                        } else
                        if(i == 2 && "features".equals(name))
                        {
                            i = 1;
                        } else
                        if(i == 3 && "routing".equals(name))
                        {
                            i = 2;
                        } else
                        if(i == 24 && "semaphore".equals(name))
                        {
                            i = 2;
                        } else
                        if(i == 27 && "routeguidance".equals(name))
                        {
                            i = 2;
                        } else
                        if(i == 6 && "GeoObject".equals(name))
                        {
                            i = 0;
                        } else
                        if(i == 7 && "AnyMetaData".equals(name))
                        {
                            i = 6;
                        } else
                        if(i == 8 && "type".equals(name))
                        {
                            i = 7;
                        } else
                        if(i == 9 && "catid".equals(name))
                        {
                            i = 7;
                        } else
                        if(i == 10 && "id".equals(name))
                        {
                            i = 7;
                        } else
                        if(i == 11 && "name".equals(name))
                        {
                            i = 6;
                        } else
                        if(i == 12 && "description".equals(name))
                        {
                            i = 6;
                        } else
                        if(i == 13 && "Point".equals(name))
                        {
                            i = 6;
                        } else
                        if(i == 14 && "pos".equals(name))
                        {
                            i = 13;
                        } else
                        if(i == 23 && "routing_public_transport".equals(name))
                        {
                            i = 2;
                        } else
                        if(eventType == XmlPullParser.TEXT)
                        {
                            // The text must equal 1 exactly, with no trimming, so 1 surrounded by
                            // whitespace gives false; if one state sees several text events, the
                            // last one decides the flag.
                            if(i == 3)
                            {
                                metadata.routing = "1".equals(parser.getText());
                            } else
                            if(i == 23)
                            {
                                metadata.publicTransport = "1".equals(parser.getText());
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

            try
            {
                // A close failure after a successful parse is ignored, and the result is still
                // returned.
                source.close();
            }
            catch(IOException ioexception)
            {
            }
            return metadata;
        } catch (Throwable th)
        {
            // The stream is closed on failure too, so a gzip inflater's memory is released.
            if(source != null)
            {
                try
                {
                    source.close();
                }
                catch(IOException ioexception)
                {
                }
            }
            // Going through sneakyThrow lets the original checked exception escape unchanged; the
            // throw keyword tells the compiler that this path ends here.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked parser and stream exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to the erased type T is not checked at run time, so the original throwable is
        // thrown as it is.
        throw (T) thrown;
    }

}
