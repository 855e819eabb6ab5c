package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that hosts the shell's screens. Its thread runs the frames of Engine's
 * current screen; phone keys become the shell's key ids: digits 0-9, 12 fire, 13 and 14 the left
 * and right soft keys, 17 up, 18 down.
 */
public final class GameScreen extends Canvas implements Runnable {

    private static boolean running;

    private boolean started;
    private boolean paused;
    private int pending;

    public GameScreen() {
        setFullScreenMode(true);
    }

    /** Shows the canvas and starts the shell on the first call, unpauses on later calls. */
    public void resume() {
        paused = false;
        if (!started) {
            started = true;
            running = true;
            AppBase.getDisplay().setCurrent(this);
            new AppStartup().initApp();
            new Thread(this).start();
        }
    }

    public void hideNotify() {
        paused = true;
    }

    public void showNotify() {
        paused = false;
    }

    public static void destroy() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            boolean changed = false;
            synchronized (this) {
                if (!paused) {
                    Engine.keys = pending;
                    pending = 0;
                    if (Engine.keys != 0) {
                        Engine.current().handleKey(Engine.keys);
                    }
                    BaseScreen screen = Engine.current();
                    changed = screen != null && screen.update((int) (now - last));
                }
            }
            last = now;
            if (changed) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        BaseScreen screen = Engine.current();
        if (screen != null) {
            screen.paint(g);
        }
    }

    protected synchronized void keyPressed(int code) {
        int id = code >= KEY_NUM0 && code <= KEY_NUM9 ? code - KEY_NUM0 : code == -6 ? 13 : code == -7 ? 14 : -1;
        if (id < 0) {
            int action = getGameAction(code);
            id = action == UP ? 17 : action == DOWN ? 18 : action == FIRE ? 12 : -1;
        }
        if (id >= 0) {
            pending |= 1 << id;
        }
    }
}
