/*
 * Draws one frame at a time from a horizontal strip of equal-width frames and steps the frame
 * index over time. Frame width is the image width divided by the frame count (integer division).
 * Drawing clips to one frame rectangle, so only that frame shows. advanceTime throttles nextFrame
 * by intervalMs, and nextFrame wraps the index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteStrip {

    public int frameWidth;
    public int frameHeight;
    public Image image;
    public int frameCount;
    public int frame;
    public int intervalMs;
    public long lastFrameTime;
    public int animated;

    public SpriteStrip(Image img, int frames) {
        image = img;
        frameCount = frames;
        frameWidth = img.getWidth() / frames;
        frameHeight = img.getHeight();
        animated = 1;
    }

    public SpriteStrip(int resourceId, int frames) {
        image = GameCanvas2.loadSporeImage(resourceId);
        frameCount = frames;
        frameWidth = image.getWidth() / frames;
        frameHeight = image.getHeight();
        animated = 1;
    }

    public SpriteStrip(int resourceId, int frames, int[] colorData) {
        image = GameCanvas2.buildTintedImage(resourceId, colorData);
        frameCount = frames;
        frameWidth = image.getWidth() / frames;
        frameHeight = image.getHeight();
        animated = 1;
    }

    /**
     * Draws the current frame as set by nextFrame or advanceTime.
     */
    public final void drawFrame(Graphics g, int x, int y, int align) {
        drawFrameAligned(g, x, y, frame, align);
    }

    public final void drawFrameAligned(Graphics g, int x, int y, int frameIndex, int align) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();

        // The bits match the MIDP Graphics anchors HCENTER 1, RIGHT 8, VCENTER 2 and BOTTOM 32.
        // Centering wins over right or bottom when both are set.
        if ((align & 1) != 0) {
            x -= frameWidth >> 1;
        }
        else if ((align & 8) != 0) {
            x -= frameWidth - 1;
        }

        if ((align & 2) != 0) {
            y -= frameHeight >> 1;
        }
        else if ((align & 32) != 0) {
            y -= frameHeight - 1;
        }

        g.clipRect(x, y, frameWidth, frameHeight);
        // Shifting the whole strip left moves the wanted frame under the clip, e.g. frameWidth 16,
        // frameIndex 2, x 100 draws the image at 68, so strip pixels 32..47 land at 100..115.
        g.drawImage(image, x - frameWidth * frameIndex, y, 20);
        // The caller's clip is restored so later drawing is not confined to this frame.
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * With intervalMs 0 or less, every call advances the frame. Otherwise the frame advances only
     * when more than intervalMs has passed since the last step.
     */
    public final void advanceTime(long currentTime) {
        if (intervalMs > 0) {
            if (currentTime - lastFrameTime <= intervalMs) {
                return;
            }
            lastFrameTime = currentTime;
        }
        nextFrame();
    }

    public final void nextFrame() {
        if (animated == 1) {
            // Wraps to 0 after the last frame, e.g. with 4 frames index 3 becomes 0. Frames are
            // frozen unless animated is 1.
            frame = ++frame % frameCount;
        }
    }
}
