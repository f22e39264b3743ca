import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts the MIDlet headless as the emulator does and drives it: keys through the display, the
 * scene and other fields read from GameScreen. The game's state is static, so each start loads the
 * game classes in a class loader of its own.
 */
final class GameDriver {

    private final ClassLoader loader;
    private final MIDlet midlet;

    private GameDriver(ClassLoader loader, MIDlet midlet) {
        this.loader = loader;
        this.midlet = midlet;
    }

    /** A first start: empty record store, the online items shown (WCG 1). */
    static GameDriver start() throws Exception {
        MicroEmuTestSupport.init();
        MicroEmuTestSupport.APP_PROPERTIES.put("WCG", "1");
        return restart();
    }

    /**
     * A later start, on the record store and properties the starts before left. The game classes
     * are instrumented as the emulator does, so that their resource reads go to this loader.
     */
    static GameDriver restart() throws Exception {
        URL classes = new File(GameDriver.class.getResource("/GloftASP4.class").toURI()).getParentFile().toURI().toURL();
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, GameDriver.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                URL file = name.indexOf('.') < 0 ? findResource(name + ".class") : null;
                if (c == null && file != null) {
                    try (InputStream in = file.openStream()) {
                        byte[] b = ClassPreprocessor.instrument(in, new InstrumentationConfig());
                        c = defineClass(name, b, 0, b.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return c != null ? c : super.loadClass(name, resolve);
            }
        };
        MIDletResourceLoader.classLoader = loader;
        MIDlet midlet = (MIDlet) loader.loadClass("GloftASP4").getDeclaredConstructor().newInstance();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return new GameDriver(loader, midlet);
    }

    /**
     * A static field of GameScreen, or of the class the path starts with ("MathUtil.texts"), or a
     * field of the object a dotted path leads to.
     */
    Object field(String path) throws Exception {
        Object value = null;
        Class<?> owner = loader.loadClass("GameScreen");
        if (Character.isUpperCase(path.charAt(0))) {
            owner = loader.loadClass(path.substring(0, path.indexOf('.')));
            path = path.substring(path.indexOf('.') + 1);
        }
        for (String name : path.split("\\.")) {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            value = f.get(value);
            owner = value == null ? null : value.getClass();
        }
        return value;
    }

    /** Sets a static field of GameScreen, as progress the game would have made. */
    void set(String name, Object value) throws Exception {
        Field f = loader.loadClass("GameScreen").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs a static GameScreen method on int and String arguments, as the game calls it, and returns its result. */
    Object call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        Method m = loader.loadClass("GameScreen").getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    int state() throws Exception {
        return (Integer) field("gameState");
    }

    /** Waits up to the given time for the scene; true when it came. */
    boolean waitFor(int scene, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != scene && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return state() == scene;
    }

    /** Waits for the scene, failing the test when it does not come, then lets it settle. */
    void await(int scene) throws Exception {
        if (!waitFor(scene, 30000)) {
            throw new AssertionError("scene " + scene + " not reached, state " + state());
        }
        Thread.sleep(300);
    }

    /** Presses the keys one after the other. */
    void keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void hold(int keyCode) {
        display().keyPressed(keyCode);
    }

    void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** A press held for 100 ms, as on the phone, then a pause for the game to see the release. */
    void press(int keyCode) throws Exception {
        hold(keyCode);
        Thread.sleep(100);
        release(keyCode);
        Thread.sleep(100);
    }

    /** A tap, as a finger lifted 100 ms later at the same point. */
    void tap(int x, int y) throws Exception {
        touch(x, y, 100);
    }

    /** A finger held at one point for the given time, then lifted. */
    void touch(int x, int y, long millis) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(millis);
        display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    /** Another screen shown over the canvas for a while, as an incoming call does, then the canvas. */
    void hideAndShow(long millis) throws Exception {
        Displayable canvas = display().getCurrent();
        display().setCurrent(new Form("call"));
        Thread.sleep(millis);
        display().setCurrent(canvas);
    }

    /** The language list while no language is saved, the sound prompt and the title, each confirmed, to the main menu. */
    void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (state() != 11 && state() != 14 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        for (int scene : state() == 11 ? new int[] {11, 14, 15} : new int[] {14, 15}) {
            await(scene);
            press(-5);
        }
        await(16);
    }

    void destroy() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
