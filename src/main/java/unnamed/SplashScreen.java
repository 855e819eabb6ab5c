package unnamed;

/** The splash image, then the menu. */
public final class SplashScreen extends TimedScreen {

    public SplashScreen() {
        super("splash.png", new MenuScreen(), 3000, true);
    }
}
