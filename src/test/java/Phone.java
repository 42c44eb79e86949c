import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: the MIDlet started in MicroEmulator's Headless mode, its keys and paints
 * run on the emulator's event thread as the phone runs them.
 */
class Phone {

	static final int UP = Canvas.KEY_NUM2;
	static final int DOWN = Canvas.KEY_NUM8;
	static final int LEFT = Canvas.KEY_NUM4;
	static final int RIGHT = Canvas.KEY_NUM6;
	static final int FIRE = Canvas.KEY_NUM5;

	final MIDlet midlet;
	final Display display;
	Image screen;

    /**
     * Starts the MIDlet on a memory or file record store, emptied unless kept for a start that
     * comes back to the place the last one saved.
     */
    Phone(String rms, boolean keepStore) throws Exception {
        this(new String[] {"--rms", rms, "--appclassloader", "system", "Alkitab"});
        if (!keepStore) {
            // starting a MIDlet destroys the one before, whose destroyApp saves into this store
            try {
                RecordStore.deleteRecordStore("myBible");
            } catch (RecordStoreNotFoundException nothingStored) {
            }
        }
    }

    /** Starts a MIDlet given by class name or JAR path and waits until it shows its canvas. */
    Phone(String[] args) throws Exception {
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Canvas); i++) {
            Thread.sleep(50);
        }
    }

    /** A new MIDlet with an empty record store, reading after its first key. */
    static Phone reading() throws Exception {
        Phone phone = new Phone("memory", false);
        phone.aboutScreen();
        phone.press(FIRE);
        return phone;
    }

    BibleCanvas canvas() {
        return ((Alkitab) midlet).canvas;
    }

    /** Waits for the about screen, which the emulator's own paints bring up after the start. */
    BibleCanvas aboutScreen() throws Exception {
        BibleCanvas c = canvas();
        for (int i = 0; i < 100 && !"KJV".equals(c.aboutLines[1]); i++) {
            Thread.sleep(50);
        }
        assertEquals("KJV", c.aboutLines[1]);
        // the about paint ends before this runs, as both run on the event thread
        onPhone(() -> { });
        return c;
    }

    /** Runs r on the emulator's event thread and waits for it; its exception fails the test. */
    void onPhone(Runnable r) throws Exception {
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        assertTrue("the phone's event thread is stuck", done.await(5, TimeUnit.SECONDS));
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            onPhone(() -> canvas().keyPressed(key));
            onPhone(() -> canvas().keyReleased(key));
        }
    }

    /** Holds a key while the repeat loop runs, then waits out the loop's last step. */
    void hold(int key, int millis) throws Exception {
        onPhone(() -> canvas().keyPressed(key));
        Thread.sleep(millis);
        onPhone(() -> canvas().keyReleased(key));
        Thread.sleep(150);
        onPhone(() -> { });
    }

    /** Opens the menu, steps right to the entry and runs it. */
    void menu(int entry) throws Exception {
        press(FIRE);
        for (int i = 0; i < entry; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** A call coming in: the phone pauses the MIDlet and starts it again. */
    void pauseAndResume() throws Exception {
        onPhone(() -> {
            try {
                access().pauseApp();
                access().startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Paints the canvas at its present size into screen. */
    void paint() throws Exception {
        onPhone(() -> {
            Canvas c = (Canvas) display.getCurrent();
            screen = Image.createImage(c.getWidth(), c.getHeight());
            paint(c, screen.getGraphics());
        });
    }

    private static void paint(Canvas c, Graphics g) {
        try {
            // the canvas may come from the emulator's own class loader, so paint is looked up
            c.getClass().getMethod("paint", Graphics.class).invoke(c, g);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int[] pixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    /** Asserts that rows top to bottom of the last paint hold just text drawn fg on bg at x, y. */
    void assertShows(String text, Font font, int x, int y, int top, int bottom, int bg, int fg) {
        int w = screen.getWidth();
        Image expected = Image.createImage(w, screen.getHeight());
        Graphics g = expected.getGraphics();
        g.setColor(bg);
        g.fillRect(0, top, w, bottom - top);
        g.setColor(fg);
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        int[] want = new int[w * (bottom - top)];
        expected.getRGB(want, 0, w, 0, top, w, bottom - top);
        assertArrayEquals("the screen does not show " + text, want, pixels(0, top, w, bottom - top));
    }

    /** The header as drawHeader lays it out: dark on light, or light on dark while selecting. */
    void assertHeader(String text, boolean inverted) {
        BibleCanvas c = canvas();
        int bg = inverted ? 0 : 0xFFFFFF;
        assertShows(text, c.currentFont, 2, 1, 0, c.scrollTop + 1, bg, 0xFFFFFF - bg);
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** The verse whose lines hold line p, from verseStarts. */
    static int verseAt(BibleCanvas c, int p) {
        int v = 1;
        while (v < c.verseCount && p >= c.verseStarts[v - 1]) {
            v++;
        }
        return v;
    }
}
