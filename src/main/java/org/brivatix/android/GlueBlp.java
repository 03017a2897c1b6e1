/*
 * Decodes BLP2 bytes into an ARGB pixel array, reading the image whose offset is at byte 20 and
 * whose size is at byte 84. decode first checks the header, the dimensions and that every byte it
 * will read lies inside that slice, then dispatches on the encoding byte. Encoding 1 is a
 * 256-entry palette with optional separate alpha, 3 is raw BGRA, and 2 is 4x4 compressed blocks.
 * The little-endian readers serve the header, and mix and rgb build block colours. Unsupported or
 * inconsistent input throws IllegalArgumentException.
 */
package org.brivatix.android;

/** Decodifica imágenes BLP2 para las pantallas Glue. */
final class GlueBlp {
    /**
     * Row-major pixels, each packed as 0xAARRGGBB.
     */
    static final class Image {
        final int width, height; final int[] argb;
        Image(int width, int height) {
            this.width = width;
            this.height = height;
            argb = new int[width * height];
        }
    }

    private static int u8(byte[] data, int pos) { return data[pos] & 0xff; }
    private static int le16(byte[] d, int p) { return u8(d, p) | u8(d, p + 1) << 8; }
    /**
     * Returned as long so values of 2^31 and above stay positive for the range checks.
     */
    private static long le32(byte[] d, int p) { return le16(d, p) | ((long) le16(d, p + 2)) << 16; }

    private static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("BLP2 no válido o no compatible");
    }

    static Image decode(byte[] d) {
        // Valida tamaños y desplazamientos antes de poner bytes en el buffer.
        require(d != null && d.length >= 148 && d.length <= 8 * 1024 * 1024);
        require(d[0] == 'B' && d[1] == 'L' && d[2] == 'P' && d[3] == '2' && le32(d, 4) == 1);
        long width = le32(d, 12), height = le32(d, 16);
        // At most 2048 per side and 2,097,152 pixels in total (e.g. 2048x1024), so pixels fits an
        // int and argb stays bounded.
        require(width > 0 && height > 0 && width <= 2_048 && height <= 2_048
                && width * height <= 2_097_152);
        int encoding = u8(d, 8), alphaDepth = u8(d, 9), alphaType = u8(d, 10),
                pixels = (int) (width * height);
        long offset = le32(d, 20), size = le32(d, 84);
        // The image must start past the 148-byte header and end inside the data; with data at most
        // 8 MiB, pos and end then fit in an int.
        require(offset >= 148 && size > 0 && offset + size <= d.length);
        int pos = (int) offset, end = (int) (offset + size);
        Image out = new Image((int) width, (int) height);
        if (encoding == 1) {  // Paleta de 256 colores BGRA tras la cabecera de 148 bytes.
            // The palette fills bytes 148..1171 (256 entries of 4 bytes), so the image must begin
            // after it.
            require(d.length >= 1_172 && offset >= 1_172
                    && (alphaDepth == 0 || alphaDepth == 1 || alphaDepth == 4 || alphaDepth == 8));
            // Index bytes come first, then alpha packed at alphaDepth bits per pixel. Example: 100
            // pixels with 4-bit alpha need 100 + (400+7)/8 = 150 bytes.
            long required = pos + (long) pixels + (((long) pixels * alphaDepth + 7L) / 8L);
            require(required <= end);
            for (int i = 0; i < pixels; i++) {
                int alpha = 255;
                if (alphaDepth == 1) alpha = (u8(d, pos + pixels + i / 8) >> (i % 8) & 1) * 255;
                // Low nibble first; multiplying by 17 maps 15 to 255.
                if (alphaDepth == 4) alpha = (u8(d, pos + pixels + i / 2) >> (i % 2) * 4 & 15) * 17;
                if (alphaDepth == 8) alpha = u8(d, pos + pixels + i);
                int palette = u8(d, pos + i) * 4;
                // Palette entries are BGRA: +148, +149 and +150 pick blue, green and red, and the
                // entry's own alpha byte is not used.
                out.argb[i] = alpha << 24 | u8(d, palette + 150) << 16
                        | u8(d, palette + 149) << 8 | u8(d, palette + 148);
            }
        } else if (encoding == 3) {
            // Raw pixels are stored as B, G, R, A.
            require(pos + (long) pixels * 4 <= end);
            for (int i = 0; i < pixels; i++, pos += 4)
                out.argb[i] = u8(d, pos + 3) << 24 | u8(d, pos + 2) << 16
                        | u8(d, pos + 1) << 8 | u8(d, pos);
        } else if (encoding == 2) {           // DXT1/3/5 comprimido según el tipo del BLP.
            require(alphaType == 0 || alphaType == 1 || alphaType == 7);
            // alphaType 0 uses 8-byte colour-only blocks; 1 and 7 put 8 bytes of alpha first,
            // explicit 4-bit or interpolated. Dimensions round up to whole blocks, so a 5x5 image
            // has 2x2 blocks.
            int blockSize = alphaType == 0 ? 8 : 16,
                    blocksWide = (out.width + 3) / 4, blocksHigh = (out.height + 3) / 4;
            require(pos + (long) blocksWide * blocksHigh * blockSize <= end);
            for (int qy = 0; qy < blocksHigh; qy++) for (int qx = 0; qx < blocksWide; qx++) {
                // Skips the alpha half of a 16-byte block to reach the two 5-6-5 endpoint colours.
                int block = pos + (blockSize == 8 ? 0 : 8),
                        c0 = le16(d, block), c1 = le16(d, block + 2);
                int[] palette = {rgb(c0), rgb(c1), 0, 0};
                // Four colours when c0 > c1 or alpha is stored separately; otherwise three
                // colours, and index 3 is opaque black when alphaDepth is 0 and fully transparent
                // otherwise.
                if (c0 > c1 || blockSize == 16) {
                    palette[2] = mix(palette[0], palette[1], 2, 1, 3);
                    palette[3] = mix(palette[0], palette[1], 1, 2, 3);
                } else {
                    palette[2] = mix(palette[0], palette[1], 1, 1, 2);
                    palette[3] = alphaDepth == 0 ? 0xff000000 : 0;
                }
                block += 4;
                long indices = le32(d, block);
                long alpha = 0;
                int[] alphaPalette = new int[8];
                if (alphaType == 7) {
                    alphaPalette[0] = u8(d, pos);
                    alphaPalette[1] = u8(d, pos + 1);
                    // 48 bits of 3-bit alpha indices, little-endian.
                    for (int i = 0; i < 6; i++) alpha |= ((long) u8(d, pos + 2 + i)) << (i * 8);
                    // Eight levels when the first endpoint is larger, otherwise six with 0 and 255
                    // fixed. Example: endpoints 255 and 0 give level 2 = (6*255)/7 = 218.
                    if (alphaPalette[0] > alphaPalette[1]) {
                        for (int i = 2; i < 8; i++) alphaPalette[i] = ((8 - i) * alphaPalette[0] + (i - 1) * alphaPalette[1]) / 7;
                    } else {
                        for (int i = 2; i < 6; i++) alphaPalette[i] = ((6 - i) * alphaPalette[0] + (i - 1) * alphaPalette[1]) / 5;
                        alphaPalette[6] = 0;
                        alphaPalette[7] = 255;
                    }
                }
                for (int i = 0; i < 16; i++) {
                    // Texels run row by row within the block; texels past the image edge in
                    // partial blocks are discarded.
                    int x = qx * 4 + i % 4, y = qy * 4 + i / 4;
                    int value = palette[(int) (indices >> (i * 2)) & 3];
                    // Explicit alpha: two texels per byte, low nibble first, scaled by 17.
                    if (alphaType == 1) value = value & 0xffffff | (u8(d, pos + i / 2) >> (i % 2) * 4 & 15) * 17 << 24;
                    if (alphaType == 7) value = value & 0xffffff | alphaPalette[(int) (alpha >> (i * 3)) & 7] << 24;
                    if (x < out.width && y < out.height) out.argb[y * out.width + x] = value;
                }
                pos += blockSize;
            }
        } else throw new IllegalArgumentException("Codificación BLP2 no compatible");
        return out;
    }

    /**
     * Weighted average of each channel with an opaque result; weights 2,1 over 3 give the colour
     * one third of the way from a to b.
     */
    private static int mix(int a, int b, int wa, int wb, int d) {
        int r = ((a >> 16 & 255) * wa + (b >> 16 & 255) * wb) / d,
                g = ((a >> 8 & 255) * wa + (b >> 8 & 255) * wb) / d,
                bl = ((a & 255) * wa + (b & 255) * wb) / d;
        return 0xff000000 | r << 16 | g << 8 | bl;
    }

    private static int rgb(int c) {
        int r = c >> 11 & 31, g = c >> 5 & 63, b = c & 31;
        // Widens 5 and 6 bits to 8 by repeating the top bits, so 31 becomes 255 and 0 stays 0.
        return 0xff000000 | (r << 3 | r >> 2) << 16
                | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }
}
