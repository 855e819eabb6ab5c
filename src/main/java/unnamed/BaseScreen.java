package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of the shell: a background, sprites painted in the order they were added, and the two
 * soft-key labels at the bottom corners. Subclasses override the hooks they need.
 */
public class BaseScreen {

    public GameScreen host = GameRoot.gameScreen;

    /** Set when the whole screen must be painted again. */
    boolean redraw;

    int state;
    /** Milliseconds since the last setState. */
    int stateTime;

    private Image background;
    private final Vector sprites = new Vector();
    private AnimatedSprite selectKey;
    private AnimatedSprite backKey;

    public void initApp() {
    }

    /** Called when the screen is shown. */
    public void buildMenu() {
    }

    /** Called in a frame with key presses; Engine.isKeyPressed tells which. */
    public void handleKey(int keys) {
    }

    /** Called when the screen is dropped. */
    public void release() {
        sprites.removeAllElements();
        background = null;
        selectKey = null;
        backKey = null;
    }

    public final void setState(int state) {
        this.state = state;
        stateTime = 0;
    }

    public final void setBackground(Image image) {
        background = image;
    }

    public final void addSprite(AnimatedSprite sprite) {
        sprites.addElement(sprite);
    }

    public final void setSelectSoftkey(AnimatedSprite sprite) {
        // Anchor 36 is BOTTOM|LEFT.
        sprite.setAnchor(36);
        sprite.moveTo(0, 320);
        selectKey = sprite;
    }

    public final void setBackSoftkey(AnimatedSprite sprite) {
        // Anchor 40 is BOTTOM|RIGHT.
        sprite.setAnchor(40);
        sprite.moveTo(240, 320);
        backKey = sprite;
    }

    public final void setSelectPressed(boolean pressed) {
        if (selectKey != null) {
            selectKey.setFrame(pressed ? 1 : 0);
        }
    }

    public final void setBackPressed(boolean pressed) {
        backKey.setFrame(pressed ? 1 : 0);
    }

    /** Moves the sprites on by dt milliseconds; true when the screen must be painted. */
    boolean update(int dt) {
        stateTime += dt;
        boolean changed = redraw;
        redraw = false;
        for (int i = 0; i < sprites.size(); i++) {
            changed |= ((AnimatedSprite) sprites.elementAt(i)).advance(dt);
        }
        if (selectKey != null) {
            changed |= selectKey.advance(dt) | backKey.advance(dt);
        }
        return changed;
    }

    void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        if (background != null) {
            g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        for (int i = 0; i < sprites.size(); i++) {
            ((AnimatedSprite) sprites.elementAt(i)).paint(g);
        }
        if (selectKey != null) {
            selectKey.paint(g);
            backKey.paint(g);
        }
    }
}
