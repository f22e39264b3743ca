/*
 * Builds a headless MicroEmu once per JVM so tests can create MIDP objects and run MIDlets. It
 * registers a J2SE device, built from a context with a no-UI display component, with
 * DeviceFactory. It also registers a MicroEmulator with MIDletBridge that serves the in-memory
 * record store, reads app properties from the static map and raises the destroy flag. Tests call
 * init before each case: the first call builds everything, and later calls only reset the store,
 * properties and flag.
 */
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;

/**
 * Lets JUnit tests create MIDP objects and start a MIDlet without a window: a 240x400 J2SE device,
 * an in-memory record store and the app properties the tests put in APP_PROPERTIES.
 */
final class MicroEmuTestSupport {

    /**
     * Read on every getAppProperty call, so keys put after init still reach a MIDlet started
     * later; an absent key yields null.
     */
    static final Map<String, String> APP_PROPERTIES = new HashMap<>();
    private static MemoryRecordStoreManager rms;
    /** Set when a MIDlet calls notifyDestroyed. */
    static volatile boolean destroyed;

    private MicroEmuTestSupport() {
    }

    /** Sets the emulator up once per JVM, then empties the record store and the properties. */
    static synchronized void init() throws Exception {
        // The null check on rms is the once-only guard, and rms is assigned only after the device
        // is registered, so a first call that throws before then rebuilds everything on the next
        // call.
        if (rms == null) {
            EmulatorContext ctx = new EmulatorContext() {
                final DisplayComponent dc = new NoUiDisplayComponent();
                final InputMethod im = new J2SEInputMethod();
                final DeviceDisplay dd = new J2SEDeviceDisplay(this);
                final FontManager fm = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return dc; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                // Resources come from the test classpath, and the emulator below delegates its own
                // lookups here.
                public InputStream getResourceAsStream(String name) { return MicroEmuTestSupport.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            DeviceImpl device = DeviceImpl.create(ctx, MicroEmuTestSupport.class.getClassLoader(),
                    DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
            ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 400));
            DeviceFactory.setDevice(device);
            rms = new MemoryRecordStoreManager();
            // Every permission check answers 1, platform requests are refused and there is no
            // launcher.
            MIDletBridge.setMicroEmulator(new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return rms; }
                public Launcher getLauncher() { return null; }
                public String getAppProperty(String key) { return APP_PROPERTIES.get(key); }
                public InputStream getResourceAsStream(String name) { return ctx.getResourceAsStream(name); }
                // Volatile, so a test thread polling in a sleep loop sees the write once the
                // MIDlet exits.
                public void notifyDestroyed(MIDletContext context) { destroyed = true; }
                public void destroyMIDletContext(MIDletContext context) { }
                public int checkPermission(String permission) { return 1; }
                public boolean platformRequest(String url) { return false; }
            });
        }
        // Emptied on every call, so saved records never carry over from one test into the next.
        rms.deleteStores();
        APP_PROPERTIES.clear();
        destroyed = false;
    }
}
