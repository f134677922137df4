package unnamed;

/**
 * An object that can write itself into a buffer handed to the native core.
 */
public interface NativeParcelable {

    /**
     * Appends this object's fields to out, in the order its reading constructor takes them back.
     */
    void writeToNativeParcel(ByteBufferWriter out);
}
