/*
 * Mutable latitude and longitude pair in degrees, parsed from "lat,lon" text and compared by exact
 * value. Parcel output writes both fields as doubles. The native byte-buffer form holds 32-bit
 * floats, so a value sent through it comes back rounded to float precision. The native-buffer
 * writer and reader and writeToParcel each handle lat before lon.
 */
package ru.yandex.yandexmapkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.GeoPointCreator;
import unnamed.NoopCallback;
import unnamed.ByteBufferWriter;
import unnamed.NativeParcelable;
import unnamed.Callback;

public final class GeoPoint implements Parcelable, NativeParcelable {
	
	private double 	lat;
	private double  lon;
	
	public static final Parcelable.Creator<GeoPoint> CREATOR = new GeoPointCreator();
	public static final Callback NATIVE_CREATOR = new NoopCallback(); 

	public GeoPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	public GeoPoint() {
	}
	
	//SUPPRESS CHECKSTYLE
	public static GeoPoint parse(String geopoint) {
		// Returns null for null input or when there is no comma after the first character.
		// "55.7,37.6" gives lat 55.7 and lon 37.6, while a malformed half such as the "2,3" of
		// "1,2,3" makes Double.parseDouble throw NumberFormatException.
		if (geopoint != null){
			int param2Pos = geopoint.indexOf(',');
			if (param2Pos > 0) {
				char[] chars = geopoint.toCharArray();
				double lat = Double.parseDouble(new String(chars, 0, param2Pos));
				double lon = Double.parseDouble(new String(chars, param2Pos + 1, chars.length - param2Pos - 1));
				// The first value is passed as lat and the second as lon.
				return new GeoPoint(lat, lon);
			}
		}
		return null;
	}
	
	public final double getLat() {
		return lat;
	}

	public final void setLat(double lat) {
		this.lat = lat;
	}

	public final double getLon() {
		return lon;
	}

	public final void setLon(double lon) {
		this.lon = lon;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		GeoPoint geoPoint = (GeoPoint) o;

		// Double.compare counts NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
		if (Double.compare(geoPoint.lat, lat) != 0) {
			return false;
		}
		if (Double.compare(geoPoint.lon, lon) != 0) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		//SUPPRESS CHECKSTYLE MagicNumber
		long temp = lat != +0.0d ? Double.doubleToLongBits(lat) : 0L;
		// -0.0 != +0.0 is false, so both zeros hash to 0; equals still separates them, which the
		// hashCode contract allows.
		int result = (int) (temp ^ (temp >>> 32));
		//SUPPRESS CHECKSTYLE MagicNumber
		temp = lon != +0.0d ? Double.doubleToLongBits(lon) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lon);
	}
	
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[lat=");
		sb.append(lat);
		sb.append(", lon=");
		sb.append(lon);
		sb.append("]");
		return sb.toString();		
	}
	
	/**
	 * Reads lat, then lon, as floats, in the order writeToNativeParcel writes them.
	 */
	public GeoPoint(ByteBufferWriter in) {
		this.lat = in.buffer.getFloat();
		this.lon = in.buffer.getFloat();
	}

	public void writeToNativeParcel(ByteBufferWriter out) {
		out.writeFloat((float) lat);
		out.writeFloat((float) lon);
	}
	
}
