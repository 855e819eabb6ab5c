package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A copy of a palettized PNG whose PLTE chunk holds the given colours (0xRRGGBB) instead, with
 * the chunk's CRC recomputed. Entries beyond the palette keep their colours; surplus colours are
 * dropped.
 */
public final class PaletteImageStream extends ByteArrayInputStream {

    public PaletteImageStream(InputStream png, int[] palette) throws IOException {
        super(recolour(readAll(png), palette));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }

        return out.toByteArray();
    }

    private static byte[] recolour(byte[] png, int[] palette) {
        // Chunks follow the 8-byte signature: length, type, data, CRC of type and data.
        for (int at = 8; at + 8 <= png.length;) {
            int length = readInt(png, at);

            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                for (int i = 0; i < Math.min(palette.length, length / 3); i++) {
                    png[at + 8 + i * 3] = (byte) (palette[i] >> 16);
                    png[at + 9 + i * 3] = (byte) (palette[i] >> 8);
                    png[at + 10 + i * 3] = (byte) palette[i];
                }

                int crc = ~GameCanvas2.crc32(png, at + 4, length + 4);

                for (int i = 0; i < 4; i++) {
                    png[at + 8 + length + i] = (byte) (crc >> (24 - i * 8));
                }

                break;
            }

            at += 12 + length;
        }

        return png;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }
}
