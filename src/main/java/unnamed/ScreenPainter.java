package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Called first in each paint: the text drawn during this frame goes to its Graphics.
 */
public final class ScreenPainter {

    public static void begin(Graphics graphics) {
        RenderTarget.current().graphics = graphics;
    }
}
