package unnamed;

/**
 * game stays null until the loader thread creates it, so pause and destroy calls before that do
 * nothing.
 */
public final class LoaderScreen extends ConfigReader implements Runnable {

    public static volatile GameCanvas3 game;
    public static LoaderScreen instance;
    private static boolean loaderStarted;

    public LoaderScreen() {
        instance = this;
    }

    public final void onStart() {
        // The first start launches the loader thread. Later starts only unpause the running game.
        boolean b = null != game;

        if (b) {
            GameCanvas3.setPaused2(false);
        } else if (!loaderStarted) {
            loaderStarted = true;
            new Thread(this).start();
        }
    }

    public final void onPause() {
        boolean flag;
        flag = null != game;

        if (flag) {
            GameCanvas3.setPaused2(true);
        }
    }

    public final void onDestroy() {
        boolean flag;
        flag = null != game;

        if (flag) {
            GameCanvas3.requestExit();
        }
    }

    public final void run() {
        try {
            game = new GameCanvas3(ConfigReader.getMidlet());

            // wait until the canvas is in portrait orientation
            do {
                int i = game.getWidth();
                int j = game.getHeight();

                // The size is read repeatedly, and game setup runs only once width is no greater
                // than height.
                if (i <= j) {
                    break;
                }
            } while (true);

            GameCanvas3.resetKeys();
            GameCanvas3.resetFrameTimer();
            GameCanvas3.initGame();
            game.runGameLoop();
        } catch (Throwable throwable) {
            // Any failure while creating or running the game ends the loader thread after printing
            // its trace.
            throwable.printStackTrace();
        }
    }
}
