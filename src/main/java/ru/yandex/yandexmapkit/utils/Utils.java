/*
 * Static helpers for the map code: box and point tests, tile-index checks, little-endian packing,
 * stream read loops, number parsing and formatting, CRC-32, cached device lookups, suffix-based
 * file listing, a time-zone adjustment and bitmap inversion through native code. parsePoint builds
 * GeoPoints with either parseFixedFloat or Float.parseFloat, and doubleToString relies on abs.
 * Shared state lives only in static fields. URL_SAFE is filled once at class load, while crcTable,
 * cachedDensityDpi and cachedManufacturer are filled on first use without locking.
 */
package ru.yandex.yandexmapkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import ru.yandex.yandexmapkit.map.Tile;

import unnamed.SuffixFilter;

public final class Utils {

    /**
     * Indexed by character code 0 to 255; only ASCII letters, digits, '-', '_', '.', '*' and space
     * are set to true.
     */
    protected static final boolean[] URL_SAFE = new boolean[256];

    /**
     * This field is volatile, so a thread that sees the non-null array also sees the entries that
     * crc32 filled before publishing it.
     */
    private static volatile int[] crcTable;

    /**
     * parseFixedFloat indexes these arrays by digit position, so it handles at most five integer
     * digits and eight fraction digits; more throw ArrayIndexOutOfBoundsException.
     */
    private static final float[] POWERS_10 = new float[] { 1, 10, 100, 1000, 10000 };
    private static final float[] NEG_POWERS_10 = new float[] { 1e-01f, 1e-02f, 1e-03f, 1e-04f, 1e-05f, 1e-06f, 1e-07f, 1e-08f };

    private static int cachedDensityDpi = 0;
    private static String cachedManufacturer = null;

    static {
        for (int i = 'a'; i <= 'z'; i++) {
            URL_SAFE[i] = true;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            URL_SAFE[i] = true;
        }
        for (int i = '0'; i <= '9'; i++) {
            URL_SAFE[i] = true;
        }

        URL_SAFE['-'] = true;
        URL_SAFE['_'] = true;
        URL_SAFE['.'] = true;
        URL_SAFE['*'] = true;
        URL_SAFE[' '] = true;

        // SDK_INT is read via reflection; the value itself is not kept
        try {
            Field field;
            if (!Build.VERSION.SDK.equals("3") && (field = Build.VERSION.class.getField("SDK_INT")) != null) {
                field.getInt(null);
            }
        } catch (final Throwable e) {
            // skip exception
        }
    }

    /**
     * Strict overlap of two boxes given as origin plus size, so shared edges do not count:
     * (0,0,10,10) and (10,0,5,5) give false because 0 + 10 > 10 fails.
     */
    public static boolean intersectsWithOffsets(final int object1x, final int object1y, final int object1w,
            final int object1h, final int object2x, final int object2y, final int object2w, final int object2h) {
        if (object1x < object2x + object2w && object1x + object1w > object2x && object1y < object2y + object2h
                && object1y + object1h > object2y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the point (object2x, object2y) lies strictly inside box 1; a point on an edge
     * gives false.
     */
    public static boolean intersects(final int object1x, final int object1y, final int object1w,
            final int object1h, final int object2x, final int object2y) {
        if (object1x < object2x && object1x + object1w > object2x && object1y < object2y
                && object1y + object1h > object2y) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean rectsIntersect(final Rect Rect1, final Rect Rect2) {
        if (Rect1.left < Rect2.right && Rect1.right > Rect2.left && Rect1.top < Rect2.bottom
                && Rect1.bottom > Rect2.top) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inclusive on all four sides, so (right, bottom) itself counts as inside, unlike
     * Rect.contains.
     */
    public static boolean rectContainsPoint(final Rect rect, final int x, final int y) {
        if (rect.left <= x && rect.right >= x && rect.top <= y && rect.bottom >= y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the left and top edges lie before Tile.getTileSize() * Tile.getDensityScale() and
     * the right and bottom edges pass 0. The x + width < x branch also passes, which happens for a
     * negative width or an int overflow. E.g. x = -20 with width = 30 passes horizontally, since
     * 10 > 0.
     */
    public static boolean isWithinMapBounds(final int x, final int y, final int width, final int height) {
        if (Tile.getTileSize() * Tile.getDensityScale() > x && Tile.getTileSize() * Tile.getDensityScale() > y
                && (x + width  < x  || x + width  > 0 ) && (y + height < y || y + height > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The zoom checks come before the shifts in the || chain, so 2 << zoom is only evaluated for
     * zoom 0 to 22, at most 8388608.
     */
    public static boolean isValidTileCoord(final int x, final int y, final int zoom) {
        // The upper bound 2 << zoom is the tile count: at zoom z the world is 2^(z + 8) pixels of
        // 128-pixel tiles (256 in HD, at twice the pixels), so zoom 1 has indices 0 to 3.
        if (x < 0 || y < 0 || zoom < 0 || zoom >= 23 || x >= 2 << zoom || y >= 2 << zoom) {

            return false;
        }
        return true;
    }

    /**
     * Matches the gzip header bytes 0x1f 0x8b; a null array, or one with two bytes or fewer, gives
     * false.
     */
    public static boolean isGzipped(final byte[] data) {
        //SUPPRESS CHECKSTYLE MagicNumber
        if (data != null && data.length > 2 && (data[0] & 0xFF) == 0x1f && (data[1] & 0xFF) == 0x8b) {
            return true;
        }
        return false;
    }

    //SUPPRESS CHECKSTYLE MagicNumber
    public static int readIntLE(final byte[] data, final int pos) {
        // Byte c is shifted left by 8·c, so the low byte comes first, and indexes past the end
        // count as 0; {0x01, 0x02} at pos 0 gives 0x0201 = 513.
        int result = 0;
        for (int c = 0; c < 4; c++) {
            if (pos + c < data.length) {
                result = result | ((data[pos + c] & 0xFF) << (c << 3));
            }
        }
        return result;
    }

    //SUPPRESS CHECKSTYLE MagicNumber
    public static int readShortLE(final byte[] data, final int pos) {
        int result = 0;
        for (int c = 0; c < 2; c++) {
            if (pos + c < data.length) {
                //SUPPRESS CHECKSTYLE MagicNumber
                result = result | ((data[pos + c] & 0xFF) << (c << 3));
            }
        }
        return result;
    }

    //SUPPRESS CHECKSTYLE MagicNumber
    public static void writeIntLE(int data, final byte[] result, final int pos) {
        // Writes the low byte first and shifts data right by 8 for each byte: 0x0201 writes 0x01,
        // 0x02, 0, 0. Positions past the end of result are skipped.
        for (int c = 0; c < 4; c++) {
            if (pos + c < result.length) {
                result[pos + c] = (byte) data;
                data = data >> 8;
            }
        }
    }

    //SUPPRESS CHECKSTYLE MagicNumber
    public static void writeShortLE(int data, final byte[] result, final int pos) {
        for (int c = 0; c < 2; c++) {
            if (pos + c < result.length) {
                result[pos + c] = (byte) data;
                data = data >> 8;
            }
        }
    }

    /**
     * True only once length bytes sit in buffer from offset, looping because a single read may
     * return fewer. A null stream, or an end before that, gives false and leaves any partial bytes
     * in buffer. A length of 0 or less returns true without reading.
     */
    public static boolean readFully(final InputStream inputStream, final byte[] buffer, final int offset,
            final int length) throws IOException {
        if (inputStream != null) {
            if (length > 0) {
                // The loop stops at an end-of-stream result.
                int numRead = inputStream.read(buffer, offset, length);
                if (numRead == -1) {
                    return false;
                }

                while (numRead < length) {
                    final int more = inputStream.read(buffer, offset + numRead, length - numRead);
                    if (more == -1) {
                        break;
                    }
                    numRead = numRead + more;
                }
                return numRead >= length;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the count read: length when the buffer is filled, the partial count when the stream
     * ends early, and -1 for a null stream or an end before any byte. E.g. 3 bytes left with
     * length 5 gives 3.
     */
    public static int readAtMost(final InputStream inputStream, final byte[] buffer, final int offset,
            final int length) throws IOException {
        if (inputStream != null) {
            if (length > 0) {
                int numRead = inputStream.read(buffer, offset, length);
                if (numRead == -1) {
                    return -1;
                }
                while (numRead < length) {
                    final int more = inputStream.read(buffer, offset + numRead, length - numRead);
                    if (more == -1) {
                        if (numRead > 0) {
                            return numRead;
                        } else {
                            return -1;
                        }
                    }
                    numRead = numRead + more;
                }
                return length;
            } else {
                return length;
            }
        } else {
            return -1;
        }
    }

    /**
     * Drains the stream in 1024-byte chunks and returns every byte; a null stream gives null, and
     * the input stream is not closed here.
     */
    public static byte[] readAllBytes(final InputStream inputStream) throws IOException {
        if (inputStream != null) {
            final int bufferSize = 1024;
            final byte[] buf = new byte[bufferSize];
            ByteArrayOutputStream bos = null;

            try {
                bos = new ByteArrayOutputStream();
                while (true) {
                    int newNumRead = inputStream.read(buf);
                    if (newNumRead == -1) {
                        break;
                    }
                    if (newNumRead > 0) {
                        bos.write(buf, 0, newNumRead);
                    }
                }
            } finally {
                if (bos != null) {
                    bos.close();
                }
            }
            return bos.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Writes the integer part, a dot and exactly six fraction digits, truncated rather than
     * rounded, so -0.25 gives "-0.250000". The sign is appended separately because (int) -0.25 is
     * 0 and carries no minus.
     */
    public static String doubleToString(final double value) {
        //SUPPRESS CHECKSTYLE MagicNumber
        final StringBuilder result = new StringBuilder(10);
        //SUPPRESS CHECKSTYLE MagicNumber
        final double epsilon = 0.000000001;
        int val = abs((int) value);
        if (value < 0) {
            result.append('-');
        }
        result.append(val);
        result.append('.');
        double d = Math.abs(value) - val;
        for (int i = 0; i < 6; i++) {
            //SUPPRESS CHECKSTYLE MagicNumber
            d = d * 10;
            // epsilon lifts digits stored just below a whole number: 0.3 is held as 0.29999..., so
            // d·10 is about 2.9999999999999996 and would truncate to 2 without it.
            val = abs((int) (d + epsilon));
            result.append(val);
            d = d - val + epsilon;
        }
        return result.toString();
    }

    /**
     * Reflected CRC-32 with polynomial 0xEDB88320, a start value of 0xFFFFFFFF and a final
     * complement, matching java.util.zip.CRC32; an empty array gives 0.
     */
    public static long crc32(final byte[] buf) {
        // The table is built lazily without synchronisation and published only when filled;
        // concurrent first calls only rebuild identical contents.
        if (crcTable == null) {
            //SUPPRESS CHECKSTYLE MagicNumber
            final int[] table = new int[256];
            int crc;
            for (int i = 0; i <= 255; i++) {
                crc = i;
                //SUPPRESS CHECKSTYLE MagicNumber
                for (int j = 8; j > 0; j--) {
                    if ((crc & 1) == 1) {
                        //SUPPRESS CHECKSTYLE MagicNumber
                        crc = (crc >>> 1) ^ 0xEDB88320;
                    } else {
                        crc = crc >>> 1;
                    }
                }
                table[i] = crc;
            }
            crcTable = table;
        }
        //SUPPRESS CHECKSTYLE MagicNumber
        int crc = 0xFFFFFFFF;
        int len = buf.length;
        int index = 0;
        while (len-- != 0) {
            crc = (crc >>> 8) ^ crcTable[(crc ^ buf[index++]) & 0xff];
        }
        //SUPPRESS CHECKSTYLE MagicNumber
        return (~crc & 0xFFFFFFFFL);
    }

    /**
     * Parses an optionally signed decimal in buf[pos, end) with no exponent. Digits before the
     * first dot are weighted 1, 10, 100 from the right, and those after it 0.1, 0.01 and so on.
     * Characters are not checked. E.g. "-12.5" gives 2·1 + 1·10 + 5·0.1 = 12.5, which is then
     * negated.
     */
    public static float parseFixedFloat(final char[] buf, final int pos, final int end) {
        int c = pos;
        int dot = end;
        char ch;

        while (c < end) {
            if (buf[c] == '.') {
                dot = c;
                break;
            }
            c++;
        }

        float result = 0f;
        int pw = 0;

        c = pos;
        boolean neg = (ch = buf[c]) == '-';
        if (neg || ch == '+') {
            c++;
        }

        for (int i = dot - 1; i >= c; i--) {
            //SUPPRESS CHECKSTYLE MagicNumber
            result += (buf[i] - '0') * POWERS_10[pw++];
        }

        pw = 0;

        for (int i = dot + 1; i < end; i++) {
            //SUPPRESS CHECKSTYLE MagicNumber
            result += (buf[i] - '0') * NEG_POWERS_10[pw++];
        }

        return neg ? -result : result;
    }

    /**
     * Same layout as GeoPoint.parse: the first value goes to lat and the second to lon.
     */
    public static GeoPoint parsePoint(final String pointString, final boolean isFloat) {
        if (pointString != null) {
            final int param2Pos = pointString.indexOf(',');
            if (param2Pos > 0) {
                final char[] chars = pointString.toCharArray();
                float lon;
                float lat;
                // isFloat selects Float.parseFloat, which accepts exponents and throws on bad
                // text, instead of parseFixedFloat; either way only float precision reaches
                // GeoPoint's doubles.
                if (isFloat) {
                    lat = Float.parseFloat(new String(chars, 0, param2Pos));
                    lon = Float.parseFloat(new String(chars, param2Pos + 1, chars.length - param2Pos - 1));
                } else {
                    lat = parseFixedFloat(chars, 0, param2Pos);
                    lon = parseFixedFloat(chars, param2Pos + 1, chars.length);
                }
                return new GeoPoint(lat, lon);
            }
        }
        return null;
    }

    //SUPPRESS CHECKSTYLE MagicNumber
    public static int round(final float value) {
        // Rounds half away from zero: the cast truncates toward zero, then steps one outward when
        // the dropped part is at least 0.5, so 2.5 gives 3, -2.5 gives -3 and -2.4 gives -2.
        final int result = (int) value;
        if (value > 0) {
            if (value - result >= 0.5f) {
                return result + 1;
            }
        } else if (value < 0) {
            if (value - result <= -0.5f) {
                return result - 1;
            }
        }
        return result;
    }

    public static int abs(final int x) {
        return (x >= 0) ? x : -x;
    }

    public static float max(final float a, final float b) {
        return (a > b) ? a : b;
    }

    /**
     * True only when box 1 lies strictly inside box 2 on all four sides, so touching or partial
     * overlap gives false. E.g. (1,1,2,2) in (0,0,4,4) is true, but (0,1,2,2) is false because 0 <
     * 0 fails.
     */
    public static boolean overlapsWithOffsets(final long object1x, final long object1y, final long object1w,
            final long object1h, final long object2x, final long object2y, final long object2w, final long object2h) {
        if (object2x < object1x && object1x + object1w < object2x + object2w && object1y > object2y
                && object1y + object1h < object2y + object2h) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first call reads densityDpi by reflection and caches it. If that fails, DENSITY_DEFAULT
     * times density is rounded instead, so a density of 1.5 gives 240. Null metrics leave the
     * cache at 0, so the next call tries again; once a value is cached, context is ignored.
     */
    public static int getDensityDpi(final Context context) {
        if (cachedDensityDpi == 0) {
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            if (displayMetrics != null) {
                try {
                    final Field field = DisplayMetrics.class.getField("densityDpi");
                    cachedDensityDpi = field.getInt(displayMetrics);
                } catch (final Throwable e) {
                    //SUPPRESS CHECKSTYLE MagicNumber
                    cachedDensityDpi = Math.round(DisplayMetrics.DENSITY_DEFAULT * displayMetrics.density);
                }

            }
        }
        return cachedDensityDpi;
    }

    /**
     * Any failure in the reflective read stores "Unknown", and whatever is cached is returned from
     * then on without retrying.
     */
    public static String getManufacturer() {
        if (cachedManufacturer != null) {
            return cachedManufacturer;
        }

        try {
            cachedManufacturer = (String) Build.class.getField("MANUFACTURER").get(new Build());
        } catch (final Throwable e) {
            cachedManufacturer = "Unknown";
        }

        return cachedManufacturer;
    }

    /**
     * Returns the base names of files carrying "." + ext, with that suffix removed. With external
     * storage mounted it lists the folder at path under that storage. Otherwise, given appFallback
     * and a context, it scans the app's private files. With neither, it returns an empty array.
     */
    public static String[] listFileNamesWithSuffix(final String path, final String ext,
            final boolean appFallback, final Context context) {
        final String suffix = "." + ext;
        File[] matchingFiles = new File[0];

        boolean sdcardAvailable = false;

        String mapRepository;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdcardAvailable = true;
            mapRepository = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            mapRepository = Environment.getDataDirectory().getAbsolutePath();
        }

        final StringBuffer repository = new StringBuffer(mapRepository);
        if (path != null && path.length() > 0 && !path.startsWith("/")) {
            repository.append('/');
        }
        repository.append(path);

        try {
            if (sdcardAvailable) {
                final File folder = new File(repository.toString());
                matchingFiles = folder.listFiles(new SuffixFilter(suffix));
            } else if (appFallback && context != null) {

                final String[] files = context.fileList();
                int count = 0;
                for (int i = 0, length = files.length; i < length; ++i) {
                    final String name = files[i];
                    // Names that do not contain the suffix are skipped.
                    if (name.indexOf(suffix) >= 0) {
                        // Matches are compacted into the front of the same array, each cut at the
                        // first occurrence of suffix, so "a.map.bak" with ext "map" becomes "a".
                        files[count++] = name.substring(0, name.indexOf(suffix));
                    }
                }
                return Arrays.copyOf(files, count);
            }
        } catch (final Exception e) {
            // Ignore exception, not much we can do here.
        }
        // listFiles returns null for a missing or unreadable folder, and that null is passed on to
        // the caller.
        if (matchingFiles == null) {
            return null;
        }
        final String[] result = new String[matchingFiles.length];
        for (int i = 0, len = matchingFiles.length; i < len; ++i) {
            final File file = matchingFiles[i];
            final String name = file.getName();
            result[i] = name.substring(0, name.length() - suffix.length());
        }
        return result;
    }

    /**
     * For a locale whose country is "RU", the zone is replaced by a fixed offset equal to raw
     * offset plus DST savings, keeping the ID but no DST rules. E.g. a +3 h zone with 1 h of
     * savings becomes a constant +4 h.
     */
    public static TimeZone adjustTimeZoneForLocale(final TimeZone timeZone, final Locale userLocale) {
        if (userLocale.getCountry().equals("RU")) {
            return new SimpleTimeZone(timeZone.getRawOffset() + timeZone.getDSTSavings(), timeZone.getID());
        }
        return timeZone;
    }

    public static native void InvertBitmapNative(short[] data, int length);

    public static native void InvertBitmapNative(int[] data, int length);

    /**
     * Copies the pixels into a buffer of width·height elements, one short per pixel for RGB_565
     * and one int for ARGB_8888. The backing array goes to InvertBitmapNative and the result is
     * copied back into the same bitmap, which must be mutable. Other configs throw
     * IllegalArgumentException.
     */
    public static Bitmap invertBitmap(final Bitmap bitmap) {
        final Bitmap.Config config = bitmap.getConfig();
        final int length = bitmap.getWidth() * bitmap.getHeight();

        switch (config) {
            case RGB_565:
                final ShortBuffer shortBuffer = ShortBuffer.allocate(length);
                bitmap.copyPixelsToBuffer(shortBuffer);
                InvertBitmapNative(shortBuffer.array(), length);
                // copyPixelsToBuffer leaves the position at the end; rewinding lets
                // copyPixelsFromBuffer read from the start instead of failing for lack of
                // remaining data.
                shortBuffer.rewind();
                bitmap.copyPixelsFromBuffer(shortBuffer);
                break;

            case ARGB_8888:
                final IntBuffer intBuffer = IntBuffer.allocate(length);
                bitmap.copyPixelsToBuffer(intBuffer);
                InvertBitmapNative(intBuffer.array(), length);
                intBuffer.rewind();
                bitmap.copyPixelsFromBuffer(intBuffer);
                break;

            default:
                throw new IllegalArgumentException("This bitmap config is not supported for native invert: " + config);
        }
        return bitmap;
    }
}
