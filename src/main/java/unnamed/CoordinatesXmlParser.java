/*
 * Parses an XML response about a point and keeps the result in public fields. An "error" element
 * marks the response as an error and collects its text. A "coordinates" element supplies latitude
 * and longitude, which are projected to pixel coordinates, plus an optional second point whose
 * pixel distance from the first is computed. parse runs XmlReader with this object as the callback
 * handler and reports whether either element was reached. equals and hashCode consider only the
 * title, subtitle, codes and name, never the coordinates.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class CoordinatesXmlParser extends XmlDefaultHandler {

    public String title;
    public String subtitle;
    public String name;
    public float latitude;
    public float longitude;
    public int codeA;
    public int codeB;
    public boolean hasCoordinates;
    public int level;
    private boolean parsed;
    public int errorCode;
    public String errorText;
    private boolean readingError = false;
    public int distance;
    public long pixelX;
    public long pixelY;

    /**
     * parsed is cleared first so a reused instance does not report an earlier success; any
     * Throwable from reading ends parsing silently, and the result is true only if an error or
     * coordinates element was handled before that.
     */
    public boolean parse(InputStream inputStream) {
        try {
            parsed = false;
            XmlReader.parse(this, new InputStreamReader(inputStream));
        } catch (Throwable e) {
        }
        return parsed;
    }

    @Override
    public void startElement(String name, Attributes atts) {
        // An error element still counts as a parsed response; errorCode 1 is what isError checks,
        // and readingError routes the following character data into errorText until endElement
        // clears it.
        if (name.equals("error")) {
            errorCode = 1;
            readingError = true;
            parsed = true;
            return;
        }
        if (name.equals("coordinates")) {
            try {
                // If latitude or longitude is missing or not a number, the outer catch leaves
                // parsed unchanged, and any field assigned before the failure keeps its new value.
                this.latitude = Float.parseFloat(atts.getValue("latitude"));
                this.longitude = Float.parseFloat(atts.getValue("longitude"));
                LongPoint point = CoordConversion.toXY(new GeoPoint(this.latitude, this.longitude), null);
                // pixelX and pixelY are copied out before point is handed to the second
                // conversion, after which point.x and point.y are read as that conversion's
                // result.
                pixelX = point.x;
                pixelY = point.y;
                try {
                    // nlatitude and nlongitude are optional: if either is absent or malformed,
                    // distance becomes 0 and the main coordinates still count as parsed.
                    float nlatitude = Float.parseFloat(atts.getValue("nlatitude"));
                    float nlongitude = Float.parseFloat(atts.getValue("nlongitude"));
                    CoordConversion.toXY(new GeoPoint(nlatitude, nlongitude), point);
                    long dx = this.pixelX - point.x;
                    long dy = this.pixelY - point.y;
                    // dx and dy are long, so the squares do not overflow int; for example dx=3 and
                    // dy=4 give 5, and fractional results are truncated.
                    distance = (int) Math.sqrt(dx * dx + dy * dy);
                } catch (Exception e) {
                    distance = 0;
                }
                parsed = true;
            } catch (Exception e) {
            }
            return;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CoordinatesXmlParser other = (CoordinatesXmlParser) obj;
        // title and subtitle match when both are null or equal strings; name gets the same
        // null-tolerant test below.
        if ((this.title == null) ? (other.title != null) : !this.title.equals(other.title)) {
            return false;
        }
        if ((this.subtitle == null) ? (other.subtitle != null) : !this.subtitle.equals(other.subtitle)) {
            return false;
        }
        if (this.codeA != other.codeA) {
            return false;
        }
        if (this.codeB != other.codeB) {
            return false;
        }
        if ((this.name == null && other.name != null) || (this.name != null && !this.name.equals(other.name))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the codes feed the hash, which stays consistent with equals because equal objects
        // share both codes; for example codeA=1 and codeB=2 give 17*3+1=52, then 17*52+2=886.
        int hash = 3;
        hash = 17 * hash + this.codeA;
        hash = 17 * hash + this.codeB;
        return hash;
    }
    
    @Override
    public void endElement(String name) {
        if (name.equals("error")) {
            readingError = false;
        }
    }

    @Override
    public void characters(char chars[], int length) {
        // Each call replaces errorText, so error text delivered in several chunks keeps only the
        // last chunk.
        if (readingError) {
            errorText = new String(chars, 0, length);
        }

    }

    public boolean isError() {
        if (errorCode == 1) {
            return true;
        } else {
            return false;
        }
    }
}
