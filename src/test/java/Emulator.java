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
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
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
    /**
     * Written by the emulator's repaint thread and read by the test thread.
     */
    private volatile MutableImage shown;
    boolean destroyed;

    Emulator(String midletClass) {
        EmulatorContext context = new EmulatorContext() {
            private final NoUiDisplayComponent display = new NoUiDisplayComponent();
            {
                display.addDisplayRepaintListener(new DisplayRepaintListener() {
                    public void repaintInvoked(MutableImage image) {
                        // Keeps only the last painted image, which countPixels reads.
                        shown = image;
                    }
                });
            }
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources come through the running MIDlet's class, so from its class loader's
                // path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                // Links are recorded for ExitTest and never opened.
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
        // Both directories are on the MIDlet class path, so BehindWrapper from the test classes
        // reaches the game classes.
        String classes = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath();
        // Record stores live in memory, so no save outlives one Emulator and newGame never meets a
        // save.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice",
                "240", "320", "--appclasspath", classes, midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
                        false), J2SEDevice.class);
        common.initMIDlet(true);
        // Game classes must come from this loader. A class of the same name from the test's loader
        // would be another class with its own static fields.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    Class<?> type(String name) throws Exception {
        return loader.loadClass(name);
    }

    /** The game canvas that GameMidlet.startGame() made. */
    Object screen() throws Exception {
        // A static field, null until the game has made its canvas; waitFor allows for that.
        return field(type("GameMidlet"), "screen").get(null);
    }

    Object get(String name) throws Exception {
        return field(screen().getClass(), name).get(screen());
    }

    /** The text of the open message box. */
    String message() throws Exception {
        return String.valueOf(get("message"));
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
        call("keyPressed", keyCode);
        call("keyReleased", keyCode);
        // Tests read the game's fields right after a press, so this pause must cover the frames in
        // which the key takes effect.
        Thread.sleep(350);
    }

    /** Calls one of the canvas's methods by its name and number of arguments. */
    Object call(String name, Object... args) throws Exception {
        // Walks up the superclasses so inherited canvas methods such as keyPressed are found. The
        // first method matching the name and argument count wins; int arguments are boxed here and
        // unboxed by invoke.
        for (Class<?> type = screen().getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(screen(), args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Counts the pixels of one colour (0xRRGGBB) in a part of the last painted screen. */
    int countPixels(int rgb, int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        // Needs a painted screen; before the first repaint, shown is null.
        shown.getRGB(pixels, 0, width, x, y, width, height);
        int count = 0;
        for (int pixel : pixels) {
            // The mask drops alpha, so only the colour counts.
            if ((pixel & 0xFFFFFF) == rgb) {
                count++;
            }
        }
        return count;
    }

    /** The hero's tile on the current map: block times 7 plus the offset inside the block. */
    int x() throws Exception {
        // For example, blockX 3 and inBlockX 0 give column 21.
        return getInt("blockX") * 7 + getInt("inBlockX");
    }

    int y() throws Exception {
        return getInt("blockY") * 7 + getInt("inBlockY");
    }

    /** Puts the hero on a tile of the current map, facing 0 down, 1 left, 2 right or 3 up. */
    void put(int x, int y, int facing) throws Exception {
        set("blockX", x / 7);
        set("inBlockX", x % 7);
        set("blockY", y / 7);
        set("inBlockY", y % 7);
        set("facing", facing);
        // Gives the game loop time to run with the new position before the next key.
        Thread.sleep(250);
    }

    /** Keys, as keyPressed takes them. */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    /** The intro's state: 2 is the sound choice, 3 the slot animation. */
    int introState() throws Exception {
        return staticInt(type("IntroScreen"), "state");
    }

    /** Waits up to 10 seconds for the intro's sound choice. */
    void waitForSoundChoice() throws Exception {
        for (int i = 0; i < 200 && introState() != 2; i++) {
            Thread.sleep(50);
        }
        org.junit.Assert.assertEquals("the sound choice", 2, introState());
    }

    /** Begun behind the wrapper: through the intro, sound on or off, to the title. */
    static Emulator boot(boolean sound) throws Exception {
        Emulator emulator = new Emulator("BehindWrapper");
        emulator.waitForSoundChoice();
        // Left soft turns sound on; right soft leaves it off.
        emulator.press(sound ? LEFT_SOFT : RIGHT_SOFT);
        // -1 is the title, allowed 15 seconds.
        emulator.waitFor("dialogMode", -1, 15);
        return emulator;
    }

    /** A new game from the title, without a save: the story skipped, then town A. */
    static Emulator newGame() throws Exception {
        Emulator emulator = boot(false);
        emulator.press(FIRE);
        emulator.press(FIRE);
        // Six more taps page through the story until town A's map, mode 10.
        for (int i = 0; i < 6; i++) {
            emulator.press(FIRE);
        }
        emulator.waitFor("dialogMode", 10, 3);
        return emulator;
    }

    /**
     * Walks a route such as "D2 L3 U": a letter a direction, a number its taps. Each tap waits
     * for the step, the scroll or the area change to end. A battle or message stops the walk.
     */
    boolean walk(String route) throws Exception {
        for (String step : route.split(" ")) {
            // "D2" gives 2 taps; a bare letter gives 1.
            int taps = step.length() > 1 ? Integer.parseInt(step.substring(1)) : 1;
            // A letter outside "UDLR" gives -1, and the lookup below throws.
            int key = "UDLR".indexOf(step.charAt(0));
            for (int i = 0; i < taps; i++) {
                press(new int[] {UP, DOWN, LEFT, RIGHT}[key]);
                // Up to 60 polls of 50 ms per tap, until the map mode is back and the hero has
                // stopped.
                for (int t = 0; t < 60 && (getInt("dialogMode") != 10 || getInt("moving") != 0); t++) {
                    // && binds before ||. Modes 30 to 40 are the fight and 60 a message box.
                    if (getInt("dialogMode") >= 30 && getInt("dialogMode") <= 40 || getInt("dialogMode") == 60) {
                        return false;
                    }
                    Thread.sleep(50);
                }
            }
        }
        return true;
    }

    /** Waits up to the given seconds until the screen's int field holds the value. */
    void waitFor(String name, int value, int seconds) throws Exception {
        // seconds * 20 polls of 50 ms. A null screen while the game starts counts as not yet.
        for (int i = 0; i < seconds * 20 && (screen() == null || getInt(name) != value); i++) {
            Thread.sleep(50);
        }
        // Fails with the field's name. A screen still null here throws instead.
        org.junit.Assert.assertEquals(name, value, getInt(name));
    }

    static Field field(Class<?> type, String name) throws Exception {
        // Only fields declared on that class itself are found, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
