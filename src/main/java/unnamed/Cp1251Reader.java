package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import ru.yandex.yandexmapkit.utils.Utils;

public final class Cp1251Reader extends Reader {

	private byte buffer[];
	private final InputStream stream;
	
	public Cp1251Reader(InputStream in) {
		stream = in;
		buffer = new byte[8192];
	}

	public void close() throws IOException {
		stream.close();
	}

	public int read(char chars[], int offset, int length) throws IOException {
		// Grows the buffer so that one call can fill the whole request.
		if (length > buffer.length) {
			buffer = new byte[length + 1];
		}
		// A non-positive count from readAtMost is returned unchanged and nothing is written to
		// chars.
		int count = Utils.readAtMost(stream, buffer, 0, Math.min(length, buffer.length));
		if (count > 0) {
			int out = offset;
			byte bytes[] = buffer;
			for (int i = 0; i < count; i++) {
				int ch = bytes[i] & 0xff;
				// Bytes up to 128 keep their value; higher bytes are remapped, and unlisted ones
				// in the middle range stay as they are.
				if (ch > 128) {
					if (ch > 191) {
						ch += 848;
					} else {
						switch (ch) {
						case 168: 
							ch = 1025;
							break;

						case 170: 
							ch = 1028;
							break;

						case 175: 
							ch = 1031;
							break;

						case 178: 
							ch = 1030;
							break;

						case 179: 
							ch = 1110;
							break;

						case 180: 
							ch = 1169;
							break;

						case 184: 
							ch = 1105;
							break;

						case 185: 
							ch = 8470;
							break;

						case 186: 
							ch = 1108;
							break;

						case 191: 
							ch = 1111;
							break;
						}
					}
				}
				chars[out++] = (char) ch;
			}

		}
		return count;
	}
}
