/*
 * Starts the app: sets state 0 and the "en" locale, then shows an image for 3000 ms before either
 * the menu or the splash screen.
 */
package unnamed;

public final class AppStartup extends BaseScreen {
    public final void initApp() {
        setState(0);
        GameCatalog.setLocale("en");
        showSplash();
    }

    private static void showSplash() {
        BaseScreen next = "false".equals(Engine.getString("show.navigation.splash")) ? new MenuScreen() : new SplashScreen();
        Engine.showScreen(new TimedScreen("ealogo.png", next, 3000, false));
    }
}
