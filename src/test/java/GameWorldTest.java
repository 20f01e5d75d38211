import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/** Shared steps of the cMIDlet / GameWorld job tests: start-up, banner trace, calls into the running game. */
abstract class GameWorldTest {

    static final String GW = "GameWorld";

    /** Start-up loads every sound and sprite; slow CI machines need a wide margin. */
    static final long START = 150000;

    Phone phone;

    /** Every value GameWorld.banner took, in order, while the trace runs. */
    final List<Integer> banners = new ArrayList<>();

    private volatile boolean tracing;

    /** Starts cMIDlet and records each change of GameWorld.banner from then on. */
    void start() throws Exception {
        phone = Phone.start("cMIDlet");
        trace();
    }

    void trace() {
        tracing = true;
        final Phone p = phone;
        Thread t = new Thread(() -> {
            int last = Integer.MIN_VALUE;
            while (tracing && p == phone) {
                try {
                    int b = p.getInt(GW, "banner");
                    if (b != last) {
                        synchronized (banners) {
                            banners.add(b);
                        }
                        last = b;
                    }
                    Thread.sleep(1);
                } catch (Exception e) {
                    // a read while the MIDlet is being replaced: try again
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The banners recorded since the last clear. */
    List<Integer> trail() {
        synchronized (banners) {
            return new ArrayList<>(banners);
        }
    }

    void clearTrail() {
        synchronized (banners) {
            banners.clear();
        }
    }

    /** Waits for the sound on/off question that start-up ends on (banner 6, menu table 6). */
    void waitForQuestion() throws Exception {
        phone.waitFor(GW, "currentState", 6, START);
        phone.waitFor(GW, "banner", 6, 30000);
        Thread.sleep(300);
        for (int i = 0; i < 100 && !trail().isEmpty() && trail().get(trail().size() - 1) != 6; i++) {
            Thread.sleep(50);
        }
    }

    /** Answers the question (yes: music on) and waits for the main menu (banner 6, table 0). */
    void toMainMenu(boolean music) throws Exception {
        waitForQuestion();
        if (!music) {
            press("DOWN");
        }
        // a press made while the question's input lock runs is dropped: press again
        for (int i = 0; i < 5 && gi("currentState") != 0; i++) {
            press("SELECT");
            for (int t = 0; t < 40 && gi("currentState") != 0; t++) {
                Thread.sleep(50);
            }
        }
        phone.waitFor(GW, "currentState", 0, 5000);
        phone.waitFor(GW, "banner", 6, 5000);
    }

    void press(String... keys) throws Exception {
        for (String k : keys) {
            phone.press(k);
            // one game frame after the release, so each press is seen as its own key edge
            Thread.sleep(120);
        }
    }

    int gi(String name) throws Exception {
        return phone.getInt(GW, name);
    }

    Object g(String name) throws Exception {
        return phone.get(GW, name);
    }

    /** Waits (up to 5 s: a frame may be slow on a loaded machine) until the static field holds the value. */
    void expect(String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!value.equals(g(name)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(name, value, g(name));
    }

    /** Waits until banner and menu table are as given. */
    void at(int banner, int table) throws Exception {
        phone.waitFor(GW, "banner", banner, 5000);
        phone.waitFor(GW, "currentState", table, 5000);
    }

    /** Calls a static method of the running game's class. */
    Object call(String cls, String name, Object... args) throws Exception {
        ClassLoader loader = phone.field(GW, "banner").getDeclaringClass().getClassLoader();
        for (Method m : Class.forName(cls, true, loader).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** The MIDlet that MicroEmulator runs now. */
    static MIDlet current() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Quits through the main menu: quit, confirm; the MIDlet saves and ends. */
    void quitFromMainMenu() throws Exception {
        at(6, 0);
        while (gi("cursorRow") != 4) {
            press("DOWN");
        }
        press("SELECT");
        at(6, 5);
        assertEquals("the confirmation opens on its 'no' entry", 2, gi("cursorRow"));
        press("UP", "SELECT");
        long end = System.currentTimeMillis() + 10000;
        while (current() != null && current().getClass().getName().equals("cMIDlet")) {
            assertTrue("cMIDlet did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(0, gi("banner"));
    }

    /**
     * Starts cMIDlet again in this JVM, as a phone does after the player quit: MicroEmulator loads
     * the suite with a fresh class loader (fresh static state) and keeps its record stores.
     */
    void restart() throws Exception {
        tracing = false;
        Object emulator = MIDletBridge.getMicroEmulator();
        emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
        long end = System.currentTimeMillis() + 20000;
        while (current() == null || !current().getClass().getName().equals("cMIDlet")) {
            assertTrue("cMIDlet did not start again", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Constructor<Phone> k = Phone.class.getDeclaredConstructor(ClassLoader.class);
        k.setAccessible(true);
        phone = k.newInstance(current().getClass().getClassLoader());
        clearTrail();
        trace();
    }
}
