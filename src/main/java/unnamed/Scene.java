package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the outside more-games component of state 17: a scene of the given size
 * that runs from open until a key ends it, drawn over the background that the subclass paints.
 */
public abstract class Scene {

    public boolean running;

    private final int width;
    private final int height;

    public Scene(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract void drawBackground(Graphics g);

    public void open() {
        running = true;
    }

    /** A still scene: nothing changes from frame to frame. */
    public void update() {
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        drawBackground(g);
    }

    public void keyPressed(int keyCode) {
        running = false;
    }
}
