package unnamed;

/**
 * Marks the object a class offers for rebuilding its instances from the native buffer
 * (GeoPoint.NATIVE_CREATOR); it declares no members.
 */
public interface Callback {
}
