/*
 * Appends ints, floats and length-prefixed UTF-8 strings to a direct, native-order ByteBuffer,
 * doubling its capacity before any write that would not fit. Callers read the public buffer field;
 * growth replaces it with a new buffer, so references taken earlier go stale.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Запись данных в direct ByteBuffer с нативным порядком байт,
 * буфер растет по мере необходимости.
 */
public final class ByteBufferWriter {

	public java.nio.ByteBuffer buffer;

	public ByteBufferWriter() {
		buffer = java.nio.ByteBuffer.allocateDirect(1).order(ByteOrder.nativeOrder());
	}

	public ByteBufferWriter(ByteBuffer bytebuffer) {

		if (!bytebuffer.isDirect())
			throw new IllegalArgumentException("byteBuffer should be direct");

		// The supplied buffer is set to native order and rewound, so writing starts at index 0
		// over any existing contents.
		buffer = bytebuffer.order(ByteOrder.nativeOrder());
		buffer.rewind();
	}

	public final void writeInt(int i) {
		ensureCapacity(4);
		buffer.putInt(i);
	}

	public final void writeFloat(float f) {
		ensureCapacity(4);
		buffer.putFloat(f);
	}

	public final void writeString(String s) {

		// A null string is written as length 0 with no bytes, the same as an empty string.
		if (s == null) {
			writeInt(0);
			return;
		}

		try {
			byte bytes[] = s.getBytes("UTF-8");
			writeInt(bytes.length);
			byte data[] = bytes;
			int length = 0;
			if (data != null)
				length = data.length;
			int count = length;
			byte source[] = data;
			if (count > 0 && source == null) {
				throw new IllegalStateException("v == null");
			} else {
				if (count > 0) {
					ensureCapacity(length);
					buffer.put(source, 0, length);
				}
				return;
			}
		} catch (UnsupportedEncodingException e) {
			writeInt(0);
			return;
		}
	}

	private final void ensureCapacity(int size) {

		int required = buffer.position() + size;
		int capacity = buffer.capacity();

		if (capacity < required) {
			// Capacity doubles until it covers the need: with capacity 4, position 3 and an int to
			// write, required is 7, so capacity becomes 8.
			while ((capacity <<= 1) < required) {
			}
			int position = buffer.position();
			ByteBuffer bytebuffer = java.nio.ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
			// Rewinding lets put copy the old buffer from index 0 to its limit; the saved position
			// is then restored so writing continues where it stopped.
			buffer.rewind();
			bytebuffer.put(buffer);
			bytebuffer.position(position);
			buffer = bytebuffer;
		}
	}
}
