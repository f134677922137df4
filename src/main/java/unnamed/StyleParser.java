/*
 * Builds road style tables from SAX-like callbacks. startElement sets parseState to name the value
 * that the next characters call reads, characters parses that text into the matching field and
 * clears parseState, and endElement for a zoom element turns the current field values into one
 * RoadStyle for each zoom in its from–to range. Each style id owns a 24-slot array indexed by
 * zoom, stored in zoomStyles for ids below 20 and in overflowStyles otherwise. findStyles later
 * picks an array by speed and falls back to the requested id.
 */
package unnamed;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.yandex.yandexmapkit.utils.Utils;

public final class StyleParser extends XmlDefaultHandler {
	private static final int COLOR = 3;
	private static final int ARROW_COLOR = 6;
	/**
	 * Indexed by style id for ids 0 to 19; each slot is created as a 24-entry zoom array when the
	 * first zoom element for that id closes.
	 */
	public final RoadStyle[][] zoomStyles = new RoadStyle[20][];
	/**
	 * Holds the zoom arrays for style ids of 20 or more, keyed by the boxed id; findStyles walks
	 * it in ascending id order.
	 */
	public final TreeMap overflowStyles = new TreeMap();
	private static final int WIDTH = 4;
	private static final int DASH = 7;
	private static final int SPACE = 8;
	private static final int THIKNESS = 9;
	private static final int HEIGHT = 10;
	private static final int LENGTH = 11;
	private static final int STREET_MODIFIER = 12;
	private static final int STYLE = 1;
	private static final int ZOOM = 2;
	private static final int ARROWS = 5;
	/**
	 * Zero means no value is expected; it is cleared at the start of every startElement and after
	 * every characters call.
	 */
	private int parseState;
	/**
	 * Nesting context that decides how child names are read: ZOOM inside a zoom element, ARROWS
	 * inside arrows, 0 after a zoom closes.
	 */
	private int elementLevel;
	/**
	 * Both speed bounds are -2.0F when the attribute is missing, empty or not a number.
	 */
	private float speedFrom;
	private float speedTo;
	private int styleId;
	private int zoomFrom;
	private int zoomTo;
	/**
	 * The line and arrow values are not reset by a new zoom element, so a zoom that omits
	 * line_color reuses the last color parsed.
	 */
	private int lineColor;
	private int arrowColor;
	private float lineWidth;
	private float streetModifier;
	private float dash;
	private float space;
	private float thickness;
	private float arrowHeight;
	private float arrowLength;
	/**
	 * Reset to false at each zoom element and set when an arrows child opens.
	 */
	private boolean hasArrows;

	public StyleParser() {
	}

	@Override
	public void startElement(String elementName, Attributes attributes) {
		// Cleared first so text under an unrecognised element is ignored by characters.
		this.parseState = 0;
		if (elementName.equals("style")) {
			this.parseState = STYLE;

			try {
				// A missing or non-numeric id leaves styleId at the previous style's value.
				this.styleId = Integer.parseInt(attributes.getValue("id"));
			} catch (Exception ignored) {
			}

			try {
				String value;
				if ((value = attributes.getValue("speed_from")) != null && !value.equals("")) {
					this.speedFrom = Float.parseFloat(value);
				} else {
					this.speedFrom = -2.0F;
				}
			} catch (NumberFormatException e) {
				this.speedFrom = -2.0F;
			}

			try {
				String value;
				if ((value = attributes.getValue("speed_to")) != null && !value.equals("")) {
					this.speedTo = Float.parseFloat(value);
				} else {
					this.speedTo = -2.0F;
				}
			} catch (NumberFormatException e) {
				this.speedTo = -2.0F;
			}
		} else if (elementName.equals("zoom")) {
			this.hasArrows = false;
			this.streetModifier = 0.0F;
			this.elementLevel = ZOOM;
			this.parseState = ZOOM;
			// Defaults cover zooms 0 to 23; parsed bounds are clamped, so from -1 to 30 becomes 0
			// to 23, and if only to fails to parse it stays 23.
			this.zoomFrom = 0;
			this.zoomTo = 23;

			try {
				this.zoomFrom = Integer.parseInt(attributes.getValue("from"));
				this.zoomTo = Integer.parseInt(attributes.getValue("to"));
				if (this.zoomFrom < 0) {
					this.zoomFrom = 0;
				}

				if (this.zoomTo > 23) {
					this.zoomTo = 23;
				}
			} catch (Exception ignored) {
			}
		} else if (this.elementLevel == ZOOM) {
			if (elementName.equals("line_color")) {
				this.parseState = COLOR;
			} else if (elementName.equals("line_width")) {
				this.parseState = WIDTH;
			} else if (elementName.equals("line_width_street_modifier")) {
				this.parseState = STREET_MODIFIER;
			} else if (elementName.equals("arrows")) {
				this.elementLevel = ARROWS;
				this.parseState = ARROWS;
				this.hasArrows = true;
			}
		} else if (this.elementLevel == ARROWS) {
			if (elementName.equals("color")) {
				this.parseState = ARROW_COLOR;
			} else if (elementName.equals("dash")) {
				this.parseState = DASH;
			} else if (elementName.equals("space")) {
				this.parseState = SPACE;
			} else if (elementName.equals("thickness")) {
				this.parseState = THIKNESS;
			} else if (elementName.equals("arrow_height")) {
				this.parseState = HEIGHT;
			} else if (elementName.equals("arrow_length")) {
				this.parseState = LENGTH;
			}
		}

	}

	@Override
	public void endElement(String elementName) {
		if (elementName.equals("arrows")) {
			// Returning to zoom level lets later line_* siblings of arrows be recognised again.
			this.elementLevel = ZOOM;
		} else if (elementName.equals("zoom")) {
			this.elementLevel = 0;
			RoadStyle[] styles;
			// For example, id 25 gets its own array in overflowStyles, while id 3 uses
			// zoomStyles[3].
			if (this.styleId >= this.zoomStyles.length) {
				if ((styles = (RoadStyle[]) this.overflowStyles.get(this.styleId)) == null) {
					styles = new RoadStyle[24];
					this.overflowStyles.put(this.styleId, styles);
				}
			} else {
				if (this.zoomStyles[this.styleId] == null) {
					this.zoomStyles[this.styleId] = new RoadStyle[24];
				}

				styles = this.zoomStyles[this.styleId];
			}

			// The range is inclusive, so from 10 to 12 fills slots 10, 11 and 12 with separate
			// RoadStyle objects; a later zoom element for the same id with an overlapping range
			// overwrites those slots.
			for (int zoom = this.zoomFrom; zoom <= this.zoomTo; ++zoom) {
				styles[zoom] = new RoadStyle(this.speedFrom, this.speedTo, this.lineColor, this.lineWidth, this.streetModifier, this.hasArrows, this.arrowColor, this.dash, this.space, this.thickness, this.arrowHeight, this.arrowLength);
			}
		}

	}

	@Override
	public void characters(char[] ch, int length) {
		switch (this.parseState) {
			case COLOR:
				// Parsed as hex through long so eight-digit values above 0x7FFFFFFF fit, then
				// narrowed to int keeping the 32-bit pattern; FF000000 becomes -16777216.
				this.lineColor = (int) Long.parseLong(new String(ch, 0, length), 16);
				break;
			default:
				break;
			case ARROW_COLOR:
				this.arrowColor = (int) Long.parseLong(new String(ch, 0, length), 16);
				break;
			case DASH:
				this.dash = Utils.parseFixedFloat(ch, 0, length);
				break;
			case SPACE:
				this.space = Utils.parseFixedFloat(ch, 0, length);
				break;
			case THIKNESS:
				this.thickness = Utils.parseFixedFloat(ch, 0, length);
				break;
			case HEIGHT:
				this.arrowHeight = Utils.parseFixedFloat(ch, 0, length);
				break;
			case LENGTH:
				this.arrowLength = Utils.parseFixedFloat(ch, 0, length);
				break;
			case STREET_MODIFIER:
				this.streetModifier = Utils.parseFixedFloat(ch, 0, length);
				break;
			case WIDTH:
				this.lineWidth = Utils.parseFixedFloat(ch, 0, length);
		}

		// Only the first text chunk after a start tag is read, since later chunks arrive with
		// parseState 0.
		this.parseState = 0;
	}

	/**
	 * With a positive speed, the first array whose style at this zoom has speedFrom <= speed <
	 * speedTo wins regardless of styleId; for example, speed 45 matches a style ranging from 40 to
	 * 60. A style without speed attributes has both bounds at -2 and never matches. Otherwise the
	 * array stored for styleId is returned, which may be null.
	 */
	RoadStyle[] findStyles(int styleId, int zoom, float speed) {
		if (speed > 0.0F) {
			// prefer any style whose speed range covers the given speed at this zoom
			RoadStyle[] found = null;
			for (int id = 0; id < this.zoomStyles.length; ++id) {
				RoadStyle[] styles;
				RoadStyle style;
				if ((styles = this.zoomStyles[id]) != null
						&& (style = styles[zoom]) != null
						&& !(speed < style.speedFrom)
						&& !(speed >= style.speedTo)) {
					found = styles;
					break;
				}
			}

			if (found != null) {
				return found;
			}

			for (Map.Entry entry : (Set<Map.Entry>) this.overflowStyles.entrySet()) {
				RoadStyle[] styles;
				RoadStyle style;
				if ((styles = (RoadStyle[]) entry.getValue()) != null
						&& (style = styles[zoom]) != null
						&& !(speed < style.speedFrom)
						&& !(speed >= style.speedTo)) {
					found = styles;
					break;
				}
			}

			if (found != null) {
				return found;
			}
		}

		if (styleId >= this.zoomStyles.length) {
			return (RoadStyle[]) this.overflowStyles.get(styleId);
		} else {
			return this.zoomStyles[styleId];
		}
	}
}
