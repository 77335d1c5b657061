/*
 * Static helpers with no state. The byte readers and writers are little-endian and mirror each
 * other, so writeInt followed by readInt at the same offset returns the value.
 */
package ru.yandex.yandexmapkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Helpers shared by the map library: little-endian byte fields of the tile and cache formats,
 * gzip detection, request encoding, coordinates and device values.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Reads a little-endian 32-bit value at offset.
     */
    public static int readInt(byte[] data, int offset) {
        // Masking each byte with 0xFF stops a negative byte from sign-extending over the higher
        // bits; bytes 01 02 00 00 read as 513. Four bytes must exist from offset, or an
        // ArrayIndexOutOfBoundsException is thrown.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /**
     * Reads an unsigned little-endian 16-bit value at offset.
     */
    public static int readShort(byte[] data, int offset) {
        // The result is unsigned: bytes ff ff give 65535, not -1.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    public static void writeInt(int value, byte[] data, int offset) {
        // The byte casts keep the low 8 bits of each shifted value, lowest byte first.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    public static void writeShort(int value, byte[] data, int offset) {
        // Only the low 16 bits are written: 70000 is stored as 4464.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    /**
     * True when data starts with the gzip signature 1f 8b.
     */
    public static boolean isGzip(byte[] data) {
        // Null input, or fewer than two bytes, gives false instead of throwing.
        return data != null && data.length >= 2 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8192-byte chunks until read returns -1, then returns one array holding the
        // whole stream.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * UTF-8 form encoding of a request parameter; null gives an empty string.
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns a space into '+' and other unsafe characters into %XX escapes of
            // their UTF-8 bytes.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * A coordinate in degrees with a dot and six decimals, whatever the default locale.
     */
    public static String formatCoordinate(double degrees) {
        // Locale.US keeps a dot even where the default locale uses a comma; 55.5 gives
        // "55.500000".
        return String.format(Locale.US, "%.6f", degrees);
    }

    /**
     * Parses two comma-separated degrees: "lon,lat" when lonFirst, else "lat,lon". Throws on a
     * malformed text.
     */
    public static GeoPoint parseGeoPoint(String text, boolean lonFirst) {
        // Example: "37.6, 55.7" with lonFirst gives latitude 55.7 and longitude 37.6. With no
        // comma, indexOf is -1 and substring throws; with a second comma, parseDouble rejects the
        // text that is left.
        int comma = text.indexOf(',');
        double first = Double.parseDouble(text.substring(0, comma).trim());
        double second = Double.parseDouble(text.substring(comma + 1).trim());
        return lonFirst ? new GeoPoint(second, first) : new GeoPoint(first, second);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Returns the bitmap mirrored top to bottom.
     */
    public static Bitmap flipBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(1.0f, -1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static boolean containsPoint(Rect rect, int x, int y) {
        // Rect.contains counts the left and top edges but not the right and bottom ones, and an
        // empty rect contains nothing.
        return rect != null && rect.contains(x, y);
    }

    public static boolean intersects(Rect a, Rect b) {
        return a != null && b != null && Rect.intersects(a, b);
    }
}
