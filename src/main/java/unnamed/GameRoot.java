/*
 * Forwards lifecycle callbacks to one static GameScreen created by the constructor, which also
 * publishes itself as instance: start resumes, pause hides, destroy tears down.
 */
package unnamed;

public final class GameRoot extends ConfigReader {

    public static GameRoot instance = null;
    public static GameScreen gameScreen = null;

    public GameRoot() {
        instance = this;
        gameScreen = new GameScreen();
    }

    public final void onStart() {
        gameScreen.resume();
    }

    public final void onPause() {
        gameScreen.hideNotify();
    }

    public final void onDestroy() {
        GameScreen.destroy();
    }
}
