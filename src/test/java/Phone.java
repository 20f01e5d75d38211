import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.jar.JarFile;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helper: one MIDlet of the suite jar running headless in MicroEmulator, in this JVM. */
final class Phone {

    /** The suite jar of each MIDlet. */
    static String jar(String midlet) {
        return midlet.equals("cMIDlet") ? "target/cmidlet.jar" : "target/mi3.jar";
    }

    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** Starts the MIDlet as a phone does: from the suite jar, with the suite's manifest properties. */
    static Phone start(String midlet) throws Exception {
        File manifest = File.createTempFile("mi3", ".jad");
        manifest.deleteOnExit();
        try (JarFile jar = new JarFile(jar(midlet)); InputStream in = jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF"));
             FileOutputStream out = new FileOutputStream(manifest)) {
            in.transferTo(out);
        }
        String[] args = { "--appclasspath", jar(midlet), midlet, "--propertiesjad", manifest.getPath() };
        Thread t = new Thread(() -> Headless.main(args));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midlet)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(midlet + " did not start");
            }
            Thread.sleep(50);
        }
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return new Phone(m.getClass().getClassLoader());
    }

    /** Presses and releases a key: SOFT1 SOFT2 UP DOWN LEFT RIGHT SELECT 0-9 ASTERISK POUND. */
    void press(String name) throws InterruptedException {
        J2SEDevice dev = (J2SEDevice) DeviceFactory.getDevice();
        J2SEInputMethod input = (J2SEInputMethod) dev.getInputMethod();
        for (Object o : dev.getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                input.buttonPressed(b, '\0');
                Thread.sleep(150);
                input.buttonReleased(b, '\0');
                Thread.sleep(150);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class, as the running MIDlet sees it. */
    Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Waits until the static int field holds the value; fails after the timeout. */
    void waitFor(String cls, String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt(cls, name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + name + " is " + getInt(cls, name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** The phone's screen as it was last drawn. */
    static BufferedImage screen() {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return (BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage();
    }

    /** Number of distinct colours on the screen: 1 for a blank screen. */
    static int colours() {
        BufferedImage img = screen();
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                seen.add(img.getRGB(x, y));
            }
        }
        return seen.size();
    }
}
