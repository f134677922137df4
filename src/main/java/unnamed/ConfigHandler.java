/*
 * Collects settings from a configuration XML stream as the base handler feeds it start tags, text
 * and end tags: a uuid, versioned changelog labels, host parameters keyed by host type, per-object
 * zoom ranges and a list of map layers. Two integers steer it. section remembers which container
 * element is open, so child tags such as host, interval or l are read only inside the right
 * parent. state marks that the next text chunk belongs to the element just opened. A layer is
 * built in startElement and appended to layers only when its end tag arrives, and isZoomAllowed
 * later answers queries from the collected ranges.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.map.MapLayer;

public class ConfigHandler extends XmlDefaultHandler
{
	public static final String[] serviceNames = {
        "default", "tiles", "search", "userpoicats", "userpoiget", 
        "userpoiiconget", "userpoisend", "trafficget", "trafficsend", 
        "userreport", "auth", "clublist", "clubusers", "userprefs", "cellid", 
        "gpsstat", "sessionlogs", "geocode", "userpoivote", "megafon", "mts", 
        "trafficcollect", "wifipool", "tinyurl", "", "", "streetview", "router", 
        "", "agreement" };
	
	/**
	 * labels and labelIds are parallel lists filled together by addLabel, so the label at index n
	 * belongs to the changelog version at index n.
	 */
	public final ArrayList labels;
	public final ArrayList labelIds;
	public String uuid;
	/**
	 * Host parameters, keyed by the type attribute of a host element, with its text as the value;
	 * as a Hashtable it rejects null keys and values.
	 */
	public final Hashtable params;
    /**
     * Object name to ZoomRange, read from interval elements; a repeated object name replaces the
     * earlier range.
     */
    public final Map zoomRanges;
	/**
	 * Set when an error element is seen; nothing in this class clears it again.
	 */
	public boolean hasError;
	public final List layers;
	/**
	 * Layer parsed from an l start tag and waiting for its end tag; null when none is pending.
	 */
	public MapLayer currentLayer;
	/**
	 * Tells characters which element the next text chunk belongs to: 3 uuid, 5 changes, 7 host;
	 * any other value stores nothing.
	 */
	private int state;
    /**
     * Open container: 4 changelog, 6 query_hosts, 8 objectshowintervals, 10 features, 11
     * map_layers, 0 none.
     */
    private int section;
    /**
     * Version attribute of the latest changes element; if a new value does not parse, the earlier
     * value stays and later labels use it.
     */
    private int version;
    private String hostType;
    
    public ConfigHandler() {
        labels = new ArrayList();
        labelIds = new ArrayList();
        layers = new ArrayList();
        zoomRanges = new HashMap();
        params = new Hashtable();
        hasError = false;
    }
    
    void putParam(String key, String value) {
        params.put(key, value);
    }

    void addLabel(int version, String label) {
        labels.add(label);
        labelIds.add(Integer.valueOf(version));
    }

    void putZoomRange(String objectName, int minZoom, int maxZoom) {
        zoomRanges.put(objectName, new ZoomRange(minZoom, maxZoom));
    }
    
    @Override
    public void startElement(String s, Attributes attributes) {
        // Reset on every start tag so that text is never stored under the state left by a previous
        // element.
        state = 0;
        if (s.equals("error")) {
            hasError = true;
            return;
        }
        if (s.equals("app")) {
            String currentVersion = attributes.getValue("cur_app_version");
            String minVersion = attributes.getValue("min_app_version");
            try {
                Integer.parseInt(currentVersion);
                Integer.parseInt(minVersion);
            } catch (Exception e) {
            }
            return;
        }
        if (s.equals("changelog")) {
            state = 1;
            section = 4;
            return;
        }
        if (s.equals("news")) {
            state = 2;
            try {
                Integer.parseInt(attributes.getValue("id"));
            } catch (Exception e) {
            }
            attributes.getValue("url");
            return;
        }
        if (s.equals("ui_actions_log")) {
            attributes.getValue("events");
            return;
        }
        if (s.equals("uuid")) {
            state = 3;
            return;
        }
        // The tags tested above match in any section; from here on, children such as
        // network_scanner, changes, host, interval and l count only while section shows their
        // parent is open.
        if (s.equals("features")) {
            section = 10;
            return;
        } else if (section == 10 && s.equals("network_scanner")) {
            try {
                Integer.parseInt(attributes.getValue("enabled"));
            } catch (Exception e) {
            }
            try {
                Integer.parseInt(attributes.getValue("scan_timeout"));
            } catch (Exception e) {
            }
            try {
                Integer.parseInt(attributes.getValue("send_timeout"));
            } catch (Exception e) {
            }
            try {
                Integer.parseInt(attributes.getValue("error_timeout"));
            } catch (Exception e) {
            }
        } else if (section == 10 && s.equals("traffic_collect")) {
            try {
                Integer.parseInt(attributes.getValue("enabled"));
            } catch (Exception e) {
            }
            try {
                Integer.parseInt(attributes.getValue("scan_timeout"));
            } catch (Exception e) {
            }
            try {
                Integer.parseInt(attributes.getValue("send_timeout"));
            } catch (Exception e) {
            }
            try {
                Integer.parseInt(attributes.getValue("error_timeout"));
            } catch (Exception e) {
            }
        } else if (section == 4 && s.equals("changes")) {
            state = 5;
            try {
                version = Integer.parseInt(attributes.getValue("version"));
            } catch (Exception e) {
            }
        } else if (s.equals("openpos")) {
            try {
                Double.parseDouble(attributes.getValue("lat"));
                Double.parseDouble(attributes.getValue("lon"));
                Integer.parseInt(attributes.getValue("zoomid"));
            } catch (Exception e) {
            }
            try {
                Integer.parseInt(attributes.getValue("success"));
            } catch (Exception e) {
            }
        } else if (s.equals("query_hosts")) {
            section = 6;
            return;
        } else if (section == 6 && s.equals("host")) {
            // hostType must be non-null by the time the text arrives, since putParam stores into a
            // Hashtable, which throws NullPointerException on a null key.
            state = 7;
            hostType = attributes.getValue("type");
            return;
        } else if (s.equals("objectshowintervals")) {
            section = 8;
            return;
        } else if (section == 8 && s.equals("interval")) {
            String objectName = attributes.getValue("object");
            // The range is stored only when both bounds parse; an interval with a bad bound is
            // skipped without error.
            try {
                int minZoom = Integer.parseInt(attributes.getValue("min_zoom"));
                int maxZoom = Integer.parseInt(attributes.getValue("max_zoom"));
                putZoomRange(objectName, minZoom, maxZoom);
            } catch (Exception e) {
            }
        } else if (s.equals("map_layers")) {
            section = 11;
            return;
        } else if (section == 11 && s.equals("l")) {
            // Any failure here, such as an id that is not an integer, leaves currentLayer as it
            // was, normally null after the previous layer's end tag, so no layer is added for this
            // tag.
            try {
                String request = attributes.getValue("request");
                int id = Integer.parseInt(attributes.getValue("id"));
                String name = attributes.getValue("name");
                
                // Optional numeric attributes fall back to defaults when they are not integers,
                // null included: ver -1, service false, size 0.
                int ver = -1;
                try {
                    ver = Integer.parseInt(attributes.getValue("ver"));
                } catch (NumberFormatException ignored) {
                }
                
                boolean service = false;
                try {
                    int serviceValue = Integer.parseInt(attributes.getValue("service"));
                    // Only exactly 1 marks a service layer; for example "2" leaves it false.
                    service = serviceValue == 1;
                } catch (NumberFormatException ignored) {
                }
                
                int sizeInPixels = 0;
                try {
                    sizeInPixels = Integer.parseInt(attributes.getValue("size_in_pixels"));
                	/// TODO Что со значением по умолчнаию ?
                } catch (NumberFormatException ignored) {
                }
                
                // Night mode defaults to on; only no or 0, in any letter case, turn it off, and
                // any other value keeps it on.
                boolean allowsNightMode = true;
                String nightMode = attributes.getValue("allows_night_mode");
                if (nightMode != null) {
                    if ("no".equals(nightMode.toLowerCase()) || "0".equals(nightMode.toLowerCase())) {
                        allowsNightMode = false;
                    } else if ("yes".equals(nightMode.toLowerCase()) || "1".equals(nightMode.toLowerCase())) {
                        allowsNightMode = true;
                    }
                }
                
                currentLayer = new MapLayer(request, id, name, ver, service, sizeInPixels, allowsNightMode);
            } catch (Exception e) {
            	String message = "can't parse map layers tag layer" + e;
            }
        }
    }
    
    @Override
    public void endElement(String s) {
        // Closing one of these containers ends the section. A map_layers end tag is not among
        // them, so section stays 11 until a later container tag or one of these end tags changes
        // it.
        if (s.equals("maps") || s.equals("query_hosts") 
        		|| s.equals("objectshowintervals") 
        		|| s.equals("features") || s.equals("changelog")) { 
            section = 0;
        }
        // The layer is appended only on its own end tag and only while map_layers is the open
        // section; clearing currentLayer makes the next l start fresh.
        if (section == 11 && s.equals("l") && currentLayer != null) {
            layers.add(currentLayer);
            currentLayer = null;
            section = 11;
        }
    }
    
    @Override
    public void characters(char chars[], int length) {
        String text = new String(chars, 0, length);
        // Each text chunk is stored under the element opened by the last startElement, and state
        // is then cleared, so if the text arrives as "ab" then "c", only "ab" is kept.
        switch (state) {
	        case 3: {
	            uuid = text;
	            break;
	        }
	        case 5: {
	            // The label is tied to whatever version the last changes element set.
	            addLabel(version, text);
	            break;
	        }
	        case 7: {
	            putParam(hostType, text);
	            break;
	        }
	        default:
	        	break;
        }
        state = 0;
    }
    
    /**
     * Objects without a configured range are allowed at every zoom; otherwise both bounds are
     * inclusive, so a range of 5 to 12 allows 12 but not 13.
     */
    public boolean isZoomAllowed(String objectName, int zoom) {
        ZoomRange zoomrange = (ZoomRange) zoomRanges.get(objectName);
        if (zoomrange == null) {
            return true;
        }
        return zoom >= zoomrange.min && zoom <= zoomrange.max;
    }
}
