package unnamed;

/** Shown by the menu's last item: the exit image, then the shell ends. */
public final class ExitScreen extends TimedScreen {

    public ExitScreen() {
        super("exit.png", null, 3000, true);
    }
}
