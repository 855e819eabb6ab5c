package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap-font text: string tables per language and group, and fonts made of an image and a glyph
 * table. An instance is a font.
 * <p>
 * Text data (DataInputStream): byte languages, byte groups, then for each language and each of
 * its groups a short count and that many UTF strings. Group 0 holds the language names; the text
 * ids of getText run through groups 1, 2, ... in that order.
 * <p>
 * Glyph table: byte glyph width, byte glyph height, UTF glyphs. The image is one row of equal
 * cells, the cell of glyphs.charAt(i) at x = i * width; other characters take a blank cell.
 */
public final class TextRenderer {

    private static byte[] textData;
    private static int languageCount;
    private static int language;
    private static TextBlock[][] groups;

    private static TextRenderer font;
    private static RenderTarget target;

    private final Image image;
    private final String glyphs;
    private final int width;
    private final int height;

    private TextRenderer(Image image, String glyphs, int width, int height) {
        this.image = image;
        this.glyphs = glyphs;
        this.width = width;
        this.height = height;
    }

    /** Keeps the text data, loads the language names and returns the number of languages. */
    public static int loadTextData(byte[] data) throws IOException {
        textData = data;
        languageCount = data[0];
        groups = new TextBlock[data[1]][];
        loadTextGroup(0);

        return languageCount;
    }

    /**
     * The language to use: preferred when it is one of the languages, the only one when there is
     * one. Otherwise -1 - slot: none chosen yet, the chooser starts at that slot.
     */
    public static int findLanguage(int preferred) {
        if (preferred >= 0 && preferred < languageCount) {
            return preferred;
        }

        return languageCount == 1 ? 0 : -1;
    }

    public static void setLanguage(int index) {
        language = index;
    }

    /** Reads the strings of group for the current language. */
    public static void loadTextGroup(int group) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(textData, 2, textData.length - 2));

        // skips the tables before it: language by language, group by group
        for (int table = 0; table < language * groups.length + group; table++) {
            for (int n = in.readShort(); n > 0; n--) {
                in.readUTF();
            }
        }

        groups[group] = new TextBlock[in.readShort()];

        for (int i = 0; i < groups[group].length; i++) {
            groups[group][i] = new TextBlock(in.readUTF());
        }
    }

    /** Fills buffer with text id (ids run through groups 1, 2, ...) and returns it. */
    public static TextBlock getText(int id, TextBlock buffer) {
        for (int g = 1; g < groups.length && null != groups[g]; g++) {
            if (id < groups[g].length) {
                return getGroupText(id, g, buffer);
            }

            id -= groups[g].length;
        }

        return buffer;
    }

    /** Fills buffer with string index of group and returns it. */
    public static TextBlock getGroupText(int index, int group, TextBlock buffer) {
        TextBlock text = groups[group][index];

        buffer.chars = text.chars;
        buffer.length = text.length;
        buffer.kind = text.kind;

        return buffer;
    }

    public static void setTarget(RenderTarget renderTarget) {
        target = renderTarget;
    }

    public static Object createFont(Image image, byte[] table) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
        int w = in.readByte();
        int h = in.readByte();

        return new TextRenderer(image, in.readUTF(), w, h);
    }

    /** The current font's glyphs on another image, such as a recoloured copy. */
    public static Object deriveFont(Image image) {
        return new TextRenderer(image, font.glyphs, font.width, font.height);
    }

    public static void useFont(Object handle) {
        font = (TextRenderer) handle;
    }

    public static int fontHeight() {
        return font.height;
    }

    public static int stringWidth(TextBlock text) {
        return substringWidth(text, 0, text.length);
    }

    public static int substringWidth(TextBlock text, int start, int count) {
        return count * font.width;
    }

    /** Draws text with the current font; the callers place it by its top-left corner (anchor 20). */
    public static void drawString(TextBlock text, int x, int y, int anchor) {
        Graphics g = target.graphics;

        for (int i = 0; i < text.length; i++) {
            int cell = font.glyphs.indexOf(text.chars[i]);

            if (cell >= 0) {
                g.drawRegion(font.image, cell * font.width, 0, font.width, font.height, 0,
                        x + i * font.width, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
