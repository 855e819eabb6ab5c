package unnamed;

/**
 * Shows an image for a time, then the next screen; with no next screen the shell ends. When
 * skippable, a key cuts the time short.
 */
public class TimedScreen extends BaseScreen {

    private final String image;
    private final BaseScreen next;
    private final int time;
    private final boolean skippable;

    public TimedScreen(String image, BaseScreen next, int time, boolean skippable) {
        this.image = image;
        this.next = next;
        this.time = time;
        this.skippable = skippable;
    }

    public void buildMenu() {
        setBackground(Engine.loadImage(image));
        setState(0);
    }

    public void handleKey(int keys) {
        if (skippable) {
            stateTime = time;
        }
    }

    boolean update(int dt) {
        boolean changed = super.update(dt);
        if (stateTime >= time) {
            if (next == null) {
                Engine.back();
            } else {
                Engine.showScreen(next);
            }
        }
        return changed;
    }
}
