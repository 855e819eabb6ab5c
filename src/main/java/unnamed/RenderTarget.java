package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Where TextRenderer draws: the screen's Graphics of the frame being painted, which ScreenPainter
 * hands over at the start of each paint.
 */
public final class RenderTarget {

    private static RenderTarget screen;

    Graphics graphics;

    public static RenderTarget current() {
        if (null == screen) {
            screen = new RenderTarget();
        }

        return screen;
    }
}
