package shell.core;

import javax.microedition.midlet.MIDlet;

import unnamed.ConfigReader;

/**
 * The MIDlet that the phone starts. It creates the program's entry class, named by the JAD's
 * App-Class property, and forwards the lifecycle to it.
 */
public final class Main extends MIDlet {

    public static MIDlet midlet;
    public static boolean destroyed;

    private ConfigReader app;

    public Main() {
        midlet = this;
    }

    protected void startApp() {
        if (app == null) {
            try {
                app = (ConfigReader) Class.forName(getAppProperty("App-Class")).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        app.onStart();
    }

    protected void pauseApp() {
        app.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        app.onDestroy();
    }
}
