package unnamed;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Parses a header of fixed fields followed by count eight-byte index entries; offsets advance by
 * each field's width in bytes.
 */
public final class TileArchiveHeader {
	public String digestHex;
	public int dataOffset;
	public int version;
	public byte[] digest;
	public List entries;
	public int entryCount;

	public TileArchiveHeader(byte[] bs) {
		int offset = 0;

		offset += 4; // skip leading 4 bytes, not read

		int count = entryCount = Utils.readShortLE(bs, offset);
		// Rejects a negative count or a buffer too short for the fields and entries; the long
		// shift keeps a large count from overflowing the size check.
		if (count < 0 || bs.length < 26 || (count > 0 && bs.length < 24 + ((long) count << 3))) {
			throw new IllegalArgumentException("Invalid archive header: entry count " + count + " for " + bs.length + " bytes");
		}
		offset += 2;
		offset += 2;

		digest = new byte[16];
		System.arraycopy(bs, offset, digest, 0, 16);
		offset += 16;
		digestHex = HexEncoder.encode(digest);

		version = Utils.readShortLE(bs, offset);

		offset += 2;
		offset += 4; // skip unknown

		entries = new ArrayList(count);
		for (int i = 0; i < count; i++) {
			IndexEntry indexEntry = new IndexEntry();

			indexEntry.entryKey = Utils.readShortLE(bs, offset);
			offset += 2;
			offset += 2; // skip as we don't know what is it
			offset += 4; // skip unknown

			entries.add(indexEntry);
		}
		// fixed 30-byte header followed by 8 bytes per entry
		dataOffset = 30 + (count << 3);
	}
}
