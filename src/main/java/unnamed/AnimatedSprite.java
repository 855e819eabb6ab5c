/*
 * Animates one MIDP layer, usually a Sprite, from a start point to an end point over a time
 * window, with optional easing computed in 16.16 fixed point. A caller sets a motion with
 * setMotion or one of the move helpers, then calls advance each frame with the time passed;
 * advance moves the layer and reports whether a repaint is needed. paint draws the layer shifted
 * by its anchor offset and clears the dirty flag. Changes to visibility, frame or anchor set that
 * flag, so advance keeps returning true until the next paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {

    private final Layer sprite;
    /**
     * Set by setAnchor, setVisible and setFrame, and cleared only by paint, so advance reports a
     * change that did not move the layer.
     */
    private boolean dirty;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    /**
     * Timing is in the same units as the dt passed to advance and is counted from the last
     * setMotion. With both bounds at 0, interpolate returns the target at once.
     */
    private int easeStart = 0;
    private int easeEnd = 0;
    private int elapsed = 0;
    /**
     * 1 is ease-in, 2 ease-out and 3 ease-in-out; the switch has no default, so any other value
     * moves linearly.
     */
    private int easing = 0;
    /**
     * The anchor is applied only when painting and in anchoredX/anchoredY. The layer's stored
     * position always stays its top-left corner.
     */
    private int anchor = Graphics.TOP | Graphics.LEFT;

    public AnimatedSprite(String image, int cols, int rows, int x, int y) {
        this(Engine.loadImage(image), cols, rows, x, y);
    }

    public AnimatedSprite(String name, int x, int y) {
        this(Engine.loadImage(name), x, y, true);
    }

    public AnimatedSprite(Image image, int cols, int rows, int x, int y) {
        // Each frame is image width / cols by image height / rows. A 2 by 1 image gives two
        // frames side by side.
        int frameWidth = image.getWidth() / cols;
        int frameHeight = image.getHeight() / rows;
        sprite = new Sprite(image, frameWidth, frameHeight);
        sprite.setPosition(x, y);
        snapshotPosition();
    }

    public AnimatedSprite(Image image, int x, int y) {
        this(image, x, y, true);
    }

    /**
     * A null image is replaced by the engine's empty image, so the Sprite is never built from
     * null.
     */
    private AnimatedSprite(Image image, int x, int y, boolean visible) {
        if (image == null)
            image = Engine.emptyImage();
        sprite = new Sprite(image);
        sprite.setPosition(x, y);
        sprite.setVisible(visible);
        snapshotPosition();
    }

    /**
     * The wrapped layer may not be a Sprite; for such a layer setFrame has no effect.
     */
    public AnimatedSprite(Layer layer) {
        if (layer == null)
            layer = new Sprite(Engine.emptyImage());
        sprite = layer;
        snapshotPosition();
    }

    /**
     * Start and target are both set to the current position, so the first advance keeps the layer
     * where it is instead of moving it to 0,0.
     */
    private void snapshotPosition() {
        fromX = sprite.getX();
        fromY = sprite.getY();
        toX = sprite.getX();
        toY = sprite.getY();
    }

    private int currentX() {
        return sprite.getX();
    }

    public final int currentY() {
        return sprite.getY();
    }

    public final int anchoredX() {
        return sprite.getX() + anchorOffsetX();
    }

    public final int anchoredY() {
        return sprite.getY() + anchorOffsetY();
    }

    /**
     * RIGHT is tested before HCENTER, so RIGHT wins when both are set. For a width of 40, HCENTER
     * gives -20.
     */
    private int anchorOffsetX() {
        // The default TOP|LEFT gives no offset.
        if ((anchor & Graphics.RIGHT) != 0) return -sprite.getWidth();
        if ((anchor & Graphics.HCENTER) != 0) return -sprite.getWidth() / 2;
        return 0;
    }

    private int anchorOffsetY() {
        if ((anchor & Graphics.BOTTOM) != 0) return -sprite.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) return -sprite.getHeight() / 2;
        return 0;
    }

    public final void setAnchor(int anchor) {
        if (this.anchor != anchor) {
            this.anchor = anchor;
            dirty = true;
        }
    }

    /**
     * The window is 0 to 0, so the next advance jumps straight to y while x stays put.
     */
    public final void setTargetY(int y) {
        startMove(currentX(), y, 0, 0);
    }

    public final void moveTo(int newX, int newY) {
        startMove(newX, newY, 0, 0);
    }

    public final int width() {
        return sprite.getWidth();
    }

    public final int height() {
        return sprite.getHeight();
    }

    public final void setVisible(boolean v) {
        if (sprite.isVisible() != v) {
            sprite.setVisible(v);
            dirty = true;
        }
    }

    public final void setFrame(int frame) {
        Sprite s;
        // Only Sprite layers have frames. Asking for the frame already shown does not mark the
        // sprite dirty.
        if (((sprite instanceof Sprite)) && (s = (Sprite) sprite).getFrame() != frame) {
            s.setFrame(frame);
            dirty = true;
        }
    }

    /**
     * Returns true if the layer moved or is dirty. It does not clear dirty itself, so without a
     * paint it returns true again.
     */
    public final boolean advance(int dt) {
        elapsed += dt;
        int newX = interpolate(fromX, toX);
        int newY = interpolate(fromY, toY);
        if (newX != currentX() || newY != currentY()) {
            sprite.setPosition(newX, newY);
            return true;
        }
        return dirty;
    }

    public final void paint(Graphics g) {
        if (sprite.isVisible()) {
            // The layer is moved by the anchor offset, painted, and moved back. This keeps its
            // stored position top-left, which advance compares against.
            sprite.move(anchorOffsetX(), anchorOffsetY());
            sprite.paint(g);
            sprite.move(-anchorOffsetX(), -anchorOffsetY());
        }
        // Cleared even when the layer is hidden, so a hide is reported only until the next paint
        // call.
        dirty = false;
    }

    // 16.16 fixed-point easing between two values
    private int interpolate(int from, int to) {
        // This test runs first, so when easeEnd is no greater than easeStart (as with 0 and 0) the
        // target is returned and the division below never runs.
        if (elapsed >= easeEnd) return to;
        if (elapsed <= easeStart) return from;

        // t is the elapsed fraction scaled to 0..65536. For a window of 0 to 500 at elapsed 250, t
        // is 32768; a linear move from -236 to 4 then gives -236 + (32768*240>>16) = -116.
        int t = (int) (((long) (elapsed - easeStart) << 16) / (easeEnd - easeStart));

        switch (easing) {
            case 1:
                // t squared, so the halfway point maps to 16384, a quarter of the distance.
                t = (int) ((long) t * t >> 16);
                break;
            case 2: {
                int inv = 65536 - t;
                // One minus the squared remainder, so the halfway point maps to 49152, three
                // quarters of the distance.
                t = 65536 - (int) ((long) inv * inv >> 16);
                break;
            }
            case 3: {
                // The first half is a doubled quadratic, halved again. For t=16384, x=32768,
                // x*x>>16=16384, and the result is 8192. The second half mirrors it; note that
                // 65536 - t << 1 shifts the difference, because minus binds tighter than shift.
                if (t < 32768) {
                    int x = t << 1;
                    t = (int) ((long) x * x >> 16) >> 1;
                } else {
                    int x = 65536 - t << 1;
                    int y = (int) ((long) x * x >> 16);
                    t = 65536 - (y >> 1);
                }
                break;
            }
        }

        // The product is taken in long, so a large distance times a t of up to 65536 does not
        // overflow int.
        return from + (int) ((long) t * (to - from) >> 16);
    }

    private void startMove(int toX, int toY, int startTime, int endTime) {
        setMotion(currentX(), currentY(), toX, toY, startTime, endTime, 0);
    }

    public final void startMoveWithEasing(int toX, int toY, int startTime, int endTime, int easingMode) {
        setMotion(currentX(), currentY(), toX, toY, startTime, endTime, easingMode);
    }

    /**
     * Resets elapsed, so start and end times are relative to this call. The layer itself moves
     * only on the next advance.
     */
    public final void setMotion(int fromX, int fromY, int toX, int toY, int startTime, int endTime, int easingMode) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.easeStart = startTime;
        this.easeEnd = endTime;
        elapsed = 0;
        this.easing = easingMode;
    }
}
