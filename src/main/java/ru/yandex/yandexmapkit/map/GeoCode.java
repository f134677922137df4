/*
 * Holds one geocoded object: title, subtitle, kind, a LongPoint, a GeoPoint and a zoom id, all set
 * and read through plain accessors with no checks. getDisplayName is the only logic, joining
 * subtitle and title into one label.
 */
package ru.yandex.yandexmapkit.map;

import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.LongPoint;

/**
 * Class <code>GeoCode</code> represents geo object.
 */
public class GeoCode
{

	/**
	 * Known kind values; setKind accepts any string, so kind is not limited to these.
	 */
	public static final String OBJECT_KIND_HOUSE = "house";
	public static final String OBJECT_KIND_STREET = "street";
	public static final String OBJECT_KIND_METRO = "metro";
	public static final String OBJECT_KIND_DISTRICT = "district";
	public static final String OBJECT_KIND_LOCALITY = "locality";
	public static final String OBJECT_KIND_AREA = "area";
	public static final String OBJECT_KIND_PROVINCE = "province";
	public static final String OBJECT_KIND_COUNTRY = "country";
	public static final String OBJECT_KIND_HYDRO = "hydro";
	public static final String OBJECT_KIND_RAILWAY = "railway";
	public static final String OBJECT_KIND_ROUTE = "route";
	public static final String OBJECT_KIND_VEGETATION = "vegetation";
	public static final String OBJECT_KIND_CEMETERY = "cemetery";
	public static final String OBJECT_KIND_BRIDGE = "bridge";
	public static final String OBJECT_KIND_KM = "km";
	public static final String OBJECT_KIND_OTHER = "other";

	private String	title;
	private String	subtitle;
	private String	kind;
	private LongPoint	point;
	private int	zoomId;
	private GeoPoint geoPoint;

    /**
     * Returns the display name of geo-object, where subtitle concatenated with the name.
     * <p><b>Example:</b> subtitle is <cite>Moscow, Tverskaya st.</cite> and name is <cite>12</cite>.<br>
     * In this case the result is <cite>Moscow, Tverskaya st., 12</cite>.
     * @return The display name of geo-object, where subtitle concatenated with the name.
     */
    public String getDisplayName() {
        StringBuffer name = new StringBuffer();
        // The subtitle is left out when null, empty or equal to the title, so subtitle 'Moscow'
        // with title 'Moscow' yields just 'Moscow'.
        if (subtitle != null && !subtitle.equals("") && !subtitle.equals(this.title)) {
            name.append(subtitle).append(", ");
        }

        // StringBuffer appends a null title as the text 'null'.
        name.append(this.title);
        return name.toString();
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getKind() {
        return kind;
    }

    public void  setKind(String kind) {
        this.kind = kind;
    }

	public int getZoomid() {
		return zoomId;
	}

	public void setZoomid(int zoomId) {
		this.zoomId = zoomId;
	}

    public LongPoint getPoint() {
        return point;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setPoint(LongPoint point) {
        this.point = point;
    }

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}
}
