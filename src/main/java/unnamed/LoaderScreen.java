/*
 * Starts the game on a background thread on the first onStart. Once the canvas exists, later
 * start, pause and destroy callbacks resume, pause or exit its loop.
 */
package unnamed;

public final class LoaderScreen extends ConfigReader implements Runnable {

    public static volatile GameCanvas3 game;
    public static LoaderScreen instance;
    /**
     * Keeps a second onStart during loading, while game is still null, from starting another
     * loader thread.
     */
    private static boolean loaderStarted;

    public LoaderScreen() {
        instance = this;
    }

    public final void onStart() {
        if (game != null) {
            GameCanvas3.setLoopPaused(false);
        } else if (!loaderStarted) {
            loaderStarted = true;
            new Thread(this).start();
        }
    }

    public final void onPause() {
        if (game != null) {
            GameCanvas3.setLoopPaused(true);
        }
    }

    public final void onDestroy() {
        if (game != null) {
            GameCanvas3.requestExit();
        }
    }

    public final void run() {
        try {
            game = new GameCanvas3(ConfigReader.getMidlet());

            // wait until the canvas is in portrait orientation
            do {
                int width = game.getWidth();
                int height = game.getHeight();

                if (width <= height) {
                    break;
                }
            } while (true);

            // Keys and the frame timer are reset before initGame, so input and timing from before
            // the wait do not carry into the loop.
            GameCanvas3.resetKeys();
            GameCanvas3.resetFrameTimer();
            GameCanvas3.initGame();
            game.runGameLoop();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
