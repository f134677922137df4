/*
 * Rebuilds a GeoPoint from a parcel by reading two doubles, the first read becoming the
 * constructor's first argument.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class GeoPointCreator implements Parcelable.Creator<GeoPoint> {

	public GeoPoint[] newArray(int size) {
		return new GeoPoint[size];
	}

	public GeoPoint createFromParcel(Parcel parcel) {
		return new GeoPoint(parcel.readDouble(), parcel.readDouble());
	}
}
