import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a MIDlet in MicroEmulator without a window, on a 240x320 screen with the record stores in
 * memory, as ../shared/host.md describes. The game classes come from target/classes through the
 * emulator's MIDlet class loader; a test reads and sets the game's own fields through reflection.
 */
final class Emulator {
    final List<String> links = new ArrayList<String>();
    private ClassLoader loader;
    boolean destroyed;

    Emulator(String midletClass) {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                links.add(url);
                return false;
            }
        };
        Common common = new Common(context) {
            public void notifyDestroyed(MIDletContext midletContext) {
                destroyed = true;
                super.notifyDestroyed(midletContext);
            }
        };
        String classes = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath();
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice",
                "240", "320", "--appclasspath", classes, midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
                        false), J2SEDevice.class);
        common.initMIDlet(true);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    Class<?> type(String name) throws Exception {
        return loader.loadClass(name);
    }

    /** The game canvas that GameMidlet.startGame() made. */
    Object screen() throws Exception {
        return field(type("GameMidlet"), "screen").get(null);
    }

    Object get(String name) throws Exception {
        return field(screen().getClass(), name).get(screen());
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(screen().getClass(), name).set(screen(), value);
    }

    static int staticInt(Class<?> type, String name) throws Exception {
        return ((Number) field(type, name).get(null)).intValue();
    }

    /** A tap: the key goes down and up between two frames, then three frames pass. */
    void press(int keyCode) throws Exception {
        Object canvas = screen();
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        Thread.sleep(350);
    }

    /** Waits up to the given seconds until the screen's int field holds the value. */
    void waitFor(String name, int value, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && (screen() == null || getInt(name) != value); i++) {
            Thread.sleep(50);
        }
        org.junit.Assert.assertEquals(name, value, getInt(name));
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
