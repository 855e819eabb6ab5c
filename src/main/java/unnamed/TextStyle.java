package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font with its text and background colours, by style name: the "-select-" styles are white on
 * blue, the subtitles small, the soft keys white on black, the menu black on light grey.
 */
public final class TextStyle {

    /** Negative for no background. */
    public int backgroundColor;

    private final Font font;
    private final int color;

    public TextStyle(String name) {
        boolean select = name.indexOf("select") > 0;
        boolean softkey = name.startsWith("softkey");
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, name.startsWith("menu-subtitle") ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        color = select || softkey ? 0xFFFFFF : 0;
        backgroundColor = select ? 0x3060C0 : softkey ? 0 : 0xE0E0E0;
    }

    public void drawString(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    /** A label with two frames one above the other: in the normal style, then the selected one. */
    public static AnimatedSprite renderLabel(String text, TextStyle normal, TextStyle selected) {
        int w = normal.stringWidth(text) + 8;
        int h = normal.font.getHeight() + 4;
        Image img = Image.createImage(w, h * 2);
        Graphics g = img.getGraphics();
        g.setColor(normal.backgroundColor);
        g.fillRect(0, 0, w, h);
        g.setColor(selected.backgroundColor);
        g.fillRect(0, h, w, h);
        normal.drawString(g, text, 4, 2);
        selected.drawString(g, text, 4, h + 2);
        return new AnimatedSprite(img, 1, 2, 0, 0);
    }
}
