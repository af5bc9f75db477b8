/*
 * Sets up MicroEmulator once per JVM so the game's MIDP calls run without a window. start builds
 * an EmulatorContext whose display, input, device display and font manager are each created once
 * and returned on every call. It then passes the context to Common with the default device and
 * "--rms memory", and registers the result with MIDletBridge. GameTestBase calls start before
 * every test, and the ready flag makes repeat calls return at once.
 */
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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
 * MicroEmulator's device for tests: no window, images drawn in memory and record stores kept in
 * memory. The game itself is driven frame by frame through Game.step.
 */
final class Phone {
    private static boolean ready;

    private Phone() {
    }

    /**
     * Making the method synchronized, together with the ready check, keeps two threads from
     * setting the emulator up twice.
     */
    static synchronized void start() {
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources such as the level files are read from the test class path.
            public java.io.InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            // Returning false tells the game that no platform request was carried out.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
        ready = true;
    }
}
