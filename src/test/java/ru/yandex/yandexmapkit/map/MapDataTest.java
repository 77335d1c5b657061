/*
 * Checks two parsers: the layer list XML, which must survive a write and a second parse, and tile
 * data that starts with an index. For the index, the test builds the byte layout by hand and reads
 * it back through the Tile getters.
 */
package ru.yandex.yandexmapkit.map;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.utils.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The map layers document and tile data with its YTLD index.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {

    /**
     * Feeds the XML to parseLayers as UTF-8 bytes.
     */
    private static List<MapLayer> parse(String xml) {
        return MapLayer.parseLayers(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void layersSurviveRoundTripAndBadIdIsSkipped() {
        // Of the four entries, those with id "bad" and an empty id are dropped, so two remain.
        List<MapLayer> layers = parse("<map_layers>"
                + "<l request=\"x\" id=\"bad\" name=\"Broken\"/>"
                + "<l request=\"map\" id=\"1\" name=\"Map &amp; more\" ver=\"3\" service=\"0\" size_in_pixels=\"256\" allows_night_mode=\"no\"/>"
                + "<l request=\"y\" id=\"\" name=\"Empty\"/>"
                + "<l request=\"trf\" id=\"3\" name=\"Jams\" service=\"1\"/>"
                + "</map_layers>");
        assertEquals(2, layers.size());
        // Writes the parsed layers to XML and parses them again; the values checked below must
        // come through the second parse.
        List<MapLayer> again = parse(MapLayer.toXml(layers));
        assertEquals(2, again.size());
        MapLayer map = again.get(0);
        assertEquals("map", map.requestName);
        assertEquals(1, map.layerId);
        // The escaped ampersand comes back as a plain character after both trips.
        assertEquals("Map & more", map.name);
        assertEquals(3, map.version);
        assertEquals(256, map.sizeInPixels);
        assertFalse(map.isAllowNightMode);
        MapLayer jams = again.get(1);
        assertEquals(3, jams.layerId);
        // The jams layer gives no version, size or night flag, so it gets the defaults: version
        // -1, 128 px and night mode allowed. Its service "1" reads as true.
        assertEquals(-1, jams.version);
        assertTrue(jams.isService);
        assertEquals(128, jams.sizeInPixels);
        assertTrue(jams.isAllowNightMode);
    }

    @Test
    public void tileDataWithIndexGivesItsPayload() {
        byte[] payload = "png bytes".getBytes(StandardCharsets.US_ASCII);
        // A 30-byte header, room for two 8-byte entries, then the payload at offset 46.
        byte[] data = new byte[30 + 2 * 8 + payload.length];
        Utils.writeInt(Tile.MAGIC, data, 0);
        // The 2 at offset 4 matches the two entries reserved above.
        Utils.writeShort(2, data, 4);
        for (int i = 0; i < 16; i++) {
            // Bytes 8 to 23 hold a known run, 0xA0 to 0xAF, and come back as the lowercase hex
            // header string.
            data[8 + i] = (byte) (0xA0 + i);
        }
        // The short at 24 is read back as the header value, and the short at 30 as the first
        // entry's value.
        Utils.writeShort(5, data, 24);
        Utils.writeShort(77, data, 30);
        System.arraycopy(payload, 0, data, 46, payload.length);
        Tile tile = new Tile(RuntimeEnvironment.getApplication(), 1L, 1, 2, 3, 0, "t", true, false);
        tile.setPureData(data);
        assertArrayEquals(payload, tile.getPayload());
        assertEquals("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf", tile.getHeaderString());
        assertEquals(5, tile.getHeaderValue());
        assertEquals(77, tile.getFirstEntryValue());
        // The copy is the payload padded with zeros to 40 bytes, so it has no index at its start.
        tile.setPureData(Arrays.copyOf(payload, 40)); // data without an index replaces indexed data
        assertNull(tile.getPayload());
        assertEquals("", tile.getHeaderString());

        // A tile that was never given indexed data also has no payload and an empty header string.
        Tile plain = new Tile(RuntimeEnvironment.getApplication(), 2L, 1, 2, 3, 0, "t", true, false);
        plain.setPureData(Arrays.copyOf(payload, 40));
        assertNull(plain.getPayload());
        assertEquals("", plain.getHeaderString());
    }
}
