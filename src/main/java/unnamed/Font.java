package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: glyph i of the character list is frame i in row 0 of the sheet. Text may hold
 * '\n' line breaks, as wrapText makes them.
 */
public final class Font extends SpriteSheet {

    /** The characters in frame order. Fonts with the same list may share it. */
    public char[] glyphs;
    /** Small letters the font lacks, and the capitals drawn for them. */
    public char[] charMapFrom;
    public char[] charMapTo;
    public int letterSpacing;
    /** A character without a glyph advances by half of this. */
    public int spaceWidth;
    public int lineHeight;
    public int wrapWidth = 218;

    public Font(int resId, int spriteId, String chars, int spacing) {
        super(resId, spriteId);
        init(chars, spacing);
    }

    public Font(int resId, int spriteId, String chars, int spacing, int[] palette) {
        super(resId, spriteId, palette);
        init(chars, spacing);
    }

    private void init(String chars, int spacing) {
        glyphs = chars.toCharArray();
        letterSpacing = spacing;
        spaceWidth = width;
        lineHeight = height;
        // Latin-1 and Cyrillic capitals sit 32 below their small letters, Latin Extended-A
        // capitals one below.
        StringBuffer from = new StringBuffer();
        StringBuffer to = new StringBuffer();
        for (int i = 0; i < glyphs.length; i++) {
            char c = glyphs[i];
            char small = 0;
            if (c >= 'A' && c <= 'Z' || c >= '\u00c0' && c <= '\u00de' || c >= '\u0410' && c <= '\u042f') {
                small = (char) (c + 32);
            } else if (c >= '\u0100' && c < '\u017f' && c != '\u0149'
                    && (c & 1) == (c < '\u0138' || c >= '\u014a' && c < '\u0178' ? 0 : 1)) {
                small = (char) (c + 1);
            }
            if (small != 0 && chars.indexOf(small) < 0) {
                from.append(small);
                to.append(c);
            }
        }
        charMapFrom = from.toString().toCharArray();
        charMapTo = to.toString().toCharArray();
    }

    /** -1 if the font has no glyph for c. */
    public final int glyphIndex(char c) {
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private int charWidth(char c) {
        int glyph = glyphIndex(c);
        return (glyph == -1 ? spaceWidth >> 1 : srcWidth[0][glyph]) + letterSpacing;
    }

    /** Width of the line that starts at start. */
    public final int charsWidth(char[] chars, int start) {
        int w = 0;
        for (int i = start; i < chars.length && chars[i] != '\n'; i++) {
            w += charWidth(chars[i]);
        }
        return w;
    }

    public final int stringWidth(String s) {
        return charsWidth(s.toCharArray(), 0);
    }

    public final int textHeight(char[] chars) {
        int lines = 1;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                lines++;
            }
        }
        return lines * lineHeight;
    }

    /**
     * Turns the last space before a line gets wider than maxWidth into a line break. A word wider
     * than maxWidth keeps its own over-long line.
     */
    public final char[] wrapText(String text, int maxWidth) {
        char[] chars = text.toCharArray();
        int w = 0;
        int lastSpace = -1;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                w = 0;
                lastSpace = -1;
                continue;
            }
            if (chars[i] == ' ') {
                lastSpace = i;
            }
            w += charWidth(chars[i]);
            if (w > maxWidth && lastSpace != -1) {
                chars[lastSpace] = '\n';
                i = lastSpace;
                w = 0;
                lastSpace = -1;
            }
        }
        return chars;
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawChars(g, s.toCharArray(), x, y, anchor);
    }

    /** The anchor places the whole block; HCENTER and RIGHT apply to each line. */
    public final void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight(chars) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight(chars);
        }
        int i = 0;
        do {
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= charsWidth(chars, i) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= charsWidth(chars, i);
            }
            for (; i < chars.length && chars[i] != '\n'; i++) {
                paint(g, lineX, y, glyphIndex(chars[i]), 0, Graphics.TOP | Graphics.LEFT);
                lineX += charWidth(chars[i]);
            }
            y += lineHeight;
        } while (++i < chars.length);
    }
}
