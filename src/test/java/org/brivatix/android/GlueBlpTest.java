/*
 * Builds minimal BLP2 files in memory and checks GlueBlp.decode on palette, raw BGRA and DXT1/3/5
 * block data by reading back argb pixels. The helper blp writes the header fields, the first
 * mipmap's offset and size, a 256-entry palette for encoding 1, and the mipmap bytes; bytes turns
 * ints into a byte array. The refusal test corrupts single header bytes of a good file or asks for
 * impossible sizes, and expects IllegalArgumentException each time.
 */
package org.brivatix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class GlueBlpTest {
    /** A BLP2 file: header, the palette for encoding 1, then the first mipmap. */
    static byte[] blp(int encoding, int alphaDepth, int alphaType, int width, int height, byte[] mip) {
        // For palette encoding 1, the 148-byte header is followed by 256 four-byte palette
        // entries: 148 + 1024 = 1172.
        int offset = encoding == 1 ? 1172 : 148;
        ByteBuffer out = ByteBuffer.allocate(offset + mip.length).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian fields in order: the magic, the int 1 at byte 4, encoding, alpha depth,
        // alpha type, a zero byte, then width and height at bytes 12 and 16.
        out.put("BLP2".getBytes()).putInt(1).put((byte) encoding).put((byte) alphaDepth)
                .put((byte) alphaType).put((byte) 0).putInt(width).putInt(height);
        // The first mipmap offset sits at byte 20 and its size at byte 84, after sixteen four-byte
        // offset slots (20 + 16 × 4).
        out.putInt(20, offset).putInt(84, mip.length);
        if (encoding == 1) {
            // Palette entry 1 is B=3, G=2, R=1; entry 2 is pure blue.
            out.put(152, (byte) 3).put(153, (byte) 2).put(154, (byte) 1).put(156, (byte) 255);
        }
        // The mipmap is written exactly at the offset the header announces, after the palette for
        // encoding 1.
        out.position(offset);
        out.put(mip);
        return out.array();
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // Each int is cast to its low eight bits, so values such as 255 and 0xF1 fit.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void paletteWithEachAlphaDepth() {
        // 2×1 pixels: indices 1 and 2, then the packed alpha.
        assertArrayEquals(new int[]{0xFF010203, 0xFF0000FF},
                GlueBlp.decode(blp(1, 0, 0, 2, 1, bytes(1, 2))).argb);
        // Depth 1 packs one bit per pixel, lowest bit first: 0b01 gives pixel 0 alpha 255 and
        // pixel 1 alpha 0.
        assertArrayEquals(new int[]{0xFF010203, 0x000000FF},
                GlueBlp.decode(blp(1, 1, 0, 2, 1, bytes(1, 2, 0b01))).argb);
        // Depth 4 packs a nibble per pixel, low nibble first: 0xF1 gives 1 × 17 = 0x11 and 15 × 17
        // = 0xFF.
        assertArrayEquals(new int[]{0x11010203, 0xFF0000FF},
                GlueBlp.decode(blp(1, 4, 0, 2, 1, bytes(1, 2, 0xF1))).argb);
        // Depth 8 takes the alpha bytes as they stand.
        assertArrayEquals(new int[]{0x80010203, 0x7F0000FF},
                GlueBlp.decode(blp(1, 8, 0, 2, 1, bytes(1, 2, 0x80, 0x7F))).argb);
    }

    @Test
    public void rawBgra() {
        // Bytes are read as blue, green, red, alpha, so 10 20 30 40 become 0x40302010.
        assertArrayEquals(new int[]{0x40302010},
                GlueBlp.decode(blp(3, 8, 0, 1, 1, bytes(0x10, 0x20, 0x30, 0x40))).argb);
    }

    @Test
    public void dxtBlocks() {
        // Colour 0 is white (0xFFFF), colour 1 black; indices: pixel 0 → 0, pixel 1 → 1,
        // pixel 2 → 2 (2/3 white), pixel 3 → 3.
        byte[] colour = bytes(0xFF, 0xFF, 0, 0, 0b11100100, 0, 0, 0);
        int[] dxt1 = GlueBlp.decode(blp(2, 0, 0, 4, 4, colour)).argb;
        assertEquals(0xFFFFFFFF, dxt1[0]);
        assertEquals(0xFF000000, dxt1[1]);
        // Index 2 is (2·255 + 0)/3 = 170 = 0xAA, and index 3 is 85 = 0x55.
        assertEquals(0xFFAAAAAA, dxt1[2]);
        assertEquals(0xFF555555, dxt1[3]);
        // c0 <= c1 in a colour-only block: three colours, index 3 black or transparent.
        byte[] three = bytes(0, 0, 0xFF, 0xFF, 0b11100100, 0, 0, 0);
        // Here colour 0 is black and colour 1 is white, so index 2 is their midpoint, 127 = 0x7F.
        assertEquals(0xFF7F7F7F, GlueBlp.decode(blp(2, 0, 0, 4, 4, three)).argb[2]);
        // With alpha depth 1, index 3 of a three-colour block is transparent and decodes to 0.
        assertEquals(0, GlueBlp.decode(blp(2, 1, 0, 4, 4, three)).argb[3]);

        // DXT3: explicit 4-bit alpha, low nibble first.
        byte[] dxt3 = new byte[16];
        // The first alpha byte holds pixel 0 in its low nibble (F → 255) and pixel 1 in its high
        // nibble (5 → 0x55), over pixel 1's black colour.
        dxt3[0] = (byte) 0x5F;
        System.arraycopy(colour, 0, dxt3, 8, 8);
        int[] explicit = GlueBlp.decode(blp(2, 4, 1, 4, 4, dxt3)).argb;
        assertEquals(0xFFFFFFFF, explicit[0]);
        assertEquals(0x55000000, explicit[1]);

        // DXT5: a0 = 255, a1 = 0 gives eight levels; pixel 0 index 0, pixel 1 index 1, pixel 2
        // index 2 = (6·255 + 1·0)/7.
        byte[] dxt5 = new byte[16];
        dxt5[0] = (byte) 255;
        // Three-bit indices are read from the low bit of byte 2 upward: 000, 001 and 010 for
        // pixels 0 to 2; 1530/7 truncates to 218.
        dxt5[2] = (byte) 0b10001000;
        System.arraycopy(colour, 0, dxt5, 8, 8);
        int[] interpolated = GlueBlp.decode(blp(2, 8, 7, 4, 4, dxt5)).argb;
        assertEquals(0xFF, interpolated[0] >>> 24);
        assertEquals(0, interpolated[1] >>> 24);
        assertEquals(218, interpolated[2] >>> 24);
        // a0 <= a1: six levels plus fixed 0 (index 6) and 255 (index 7).
        byte[] six = new byte[16];
        six[1] = (byte) 200;
        // Read low bit first, the first three bits 110 are index 6 and the next three bits 111 are
        // index 7.
        six[2] = (byte) 0b00111110;   // pixel 0 → 6, pixel 1 → 7
        System.arraycopy(colour, 0, six, 8, 8);
        int[] fixed = GlueBlp.decode(blp(2, 8, 7, 4, 4, six)).argb;
        assertEquals(0, fixed[0] >>> 24);
        assertEquals(255, fixed[1] >>> 24);
        // Edge blocks: a 2×2 image still reads one whole block.
        assertEquals(4, GlueBlp.decode(blp(2, 0, 0, 2, 2, colour)).argb.length);
    }

    @Test
    public void refusals() {
        byte[] good = blp(3, 8, 0, 1, 1, bytes(1, 2, 3, 4));
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(null));
        // One byte short of the 148-byte header.
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(new byte[147]));
        byte[] magic = good.clone();
        // Turns the magic into BLP1.
        magic[3] = '1';
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(magic));
        byte[] type = good.clone();
        // Clears the low byte of the int 1 at byte 4, making it 0.
        type[4] = 0;
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(type));
        // Zero width, a width of 4096 and 2048 × 2048 pixels are all refused, while 2048 × 1024
        // decodes in the assets tests.
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(blp(3, 8, 0, 0, 1, bytes(1, 2, 3, 4))));
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(blp(3, 8, 0, 4096, 1, bytes(1, 2, 3, 4))));
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(blp(3, 8, 0, 2048, 2048, bytes(1, 2, 3, 4))));
        // The mipmap reaches past the end of the data.
        byte[] size = good.clone();
        // Claims a mipmap size of 5 against the 4 bytes present.
        size[84] = 5;
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(size));
        byte[] offset = good.clone();
        // An offset of 100 points inside the header and is refused as well.
        offset[20] = 100;
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(offset));
        // A 2×1 raw image needs 8 bytes but gets 4.
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(blp(3, 8, 0, 2, 1, bytes(1, 2, 3, 4))));
        // Alpha depth 2 is refused for a palette image.
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(blp(1, 2, 0, 1, 1, bytes(1))));
        // Two indices plus two alpha bytes need 4 bytes; only 3 are given.
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(blp(1, 8, 0, 2, 1, bytes(1, 2, 3))));
        // Alpha type 5 is refused for block data, and a DXT5 block one byte short of 16 fails.
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(blp(2, 8, 5, 4, 4, new byte[16])));
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(blp(2, 8, 7, 4, 4, new byte[15])));
        // Encoding 4 is refused.
        assertThrows(IllegalArgumentException.class, () -> GlueBlp.decode(blp(4, 8, 0, 1, 1, bytes(1, 2, 3, 4))));
    }
}
