package unnamed;

/**
 * Turns bytes into lower-case hexadecimal text, two digits per byte.
 */
public final class HexEncoder {

	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
			'c', 'd', 'e', 'f' };

	private HexEncoder() {
	}

	/**
	 * Two chars per byte. `& 0x0f` drops the sign bits that `>>` copies in for a negative byte:
	 * (byte) 0xf0 gives "f0".
	 */
	public static String encode(byte[] data) {
		char[] text = new char[data.length << 1];
		for (int i = 0; i < data.length; i++) {
			text[i << 1] = DIGITS[(data[i] >> 4) & 0x0f];
			text[(i << 1) + 1] = DIGITS[data[i] & 0x0f];
		}
		return new String(text);
	}
}
