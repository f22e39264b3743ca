/*
 * Serves as the MIDlet entry point: the constructor stores the shared ServerSession on GameScreen
 * and publishes the instance, and startApp creates the screen once, keeping it in a static field
 * so later starts only show it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASP4 extends MIDlet {

    static GloftASP4 app;
    static GameScreen screen = null;
    private static Display display = null;

    public GloftASP4() {
        GameScreen.serverSession = new ServerSession(this);
        app = this;
    }

    public final void startApp() {

        if (display == null) {
            display = Display.getDisplay(app);
        }

        if (screen == null) {

            screen = new GameScreen();
            display.setCurrent(screen);

            // Only the first start creates this thread, so resuming after a pause never runs the
            // screen on a second thread.
            Thread thread = new Thread(screen);
            thread.start();

        } else {
            display.setCurrent(screen);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            GameScreen.clearState();
        }
        super.notifyDestroyed();
    }
}
