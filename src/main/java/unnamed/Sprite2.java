package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animated instance over a SpriteSheet. Several instances may share one sheet; each keeps its
 * own frame, play range and timing.
 */
public final class Sprite2 {

    /** The sheet this sprite draws. LevelScreen compares it to tell which effect an item is. */
    public SpriteSheet key;
    public int width;
    public int height;
    public int frameCount;
    public int frame;
    /** First and last frame of the play range; the whole sheet at first. */
    public int loopStart;
    public int idleFrame;
    /**
     * How update steps: 0 loops the range, 1 swings back and forth in it, 2 plays it once and
     * stops on its last frame, 3 swings over the whole sheet.
     */
    public int animMode;
    /** Current step of the swinging modes, 1 or -1. */
    public int stopFrame;
    /** ms between frames for update(long); 0 or less steps on every call. */
    public int frameDelay;
    public long lastFrameTime;
    public boolean triggered;
    public int pivot;
    public Point position;
    public int anchor;

    public Sprite2(SpriteSheet sheet) {
        key = sheet;
        width = sheet.width;
        height = sheet.height;
        frameCount = sheet.cellsPerRow;
        idleFrame = frameCount - 1;
        stopFrame = 1;
    }

    public Sprite2(int resId, int spriteId) {
        this(new SpriteSheet(resId, spriteId));
    }

    public Sprite2(int resId, int spriteId, int[] palette) {
        this(new SpriteSheet(resId, spriteId, palette));
    }

    public final void draw(Graphics g, int x, int y, int frame, int orientation, int anchor) {
        key.paint(g, x, y, frame, orientation, anchor);
    }

    /** Draws the current frame at position, in pixels, with anchor. */
    public final void paint(Graphics g) {
        key.paint(g, GameCanvas2.fromFixed(position.x), GameCanvas2.fromFixed(position.y), frame, 0, anchor);
    }

    /** A frame outside the new range jumps to its start. */
    public final void setRange(int first, int last) {
        loopStart = first;
        idleFrame = last;
        if (frame < first || frame > last) {
            frame = first;
        }
    }

    public final void update(long currentTime) {
        if (frameDelay > 0) {
            if (currentTime - lastFrameTime <= frameDelay) {
                return;
            }
            lastFrameTime = currentTime;
        }
        update();
    }

    public final void update() {
        int first = loopStart;
        int last = idleFrame;
        if (animMode == 3) {
            first = 0;
            last = frameCount - 1;
        }
        if (last <= first) {
            frame = first;
        } else if (animMode == 0) {
            frame = frame >= last ? first : frame + 1;
        } else if (animMode == 2) {
            if (frame < last) {
                frame++;
            }
        } else {
            // The step turns at either end, so a swing that is back on its first frame still
            // shows stopFrame -1 until the next update.
            if (frame + stopFrame > last || frame + stopFrame < first) {
                stopFrame = -stopFrame;
            }
            frame += stopFrame;
        }
    }
}
