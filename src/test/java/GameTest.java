/*
 * Exercises the intro in two ways. The first runs the GloftZOM2 suite in the headless device
 * against a local subscription server. The others use private copies of IntroAnimation, each
 * defined by a class loader of its own, so its static clock and flags start fresh. Reflection
 * reads the private elapsed and finished fields and calls the static methods by name, so the tests
 * break if those members are renamed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game screen that GloftZOM2 starts, and the intro's rules on a fresh copy of its static state. */
public class GameTest {

    /**
     * Runs once before any test, so a device is up before the tests build Canvas and Image
     * objects.
     */
    @BeforeClass
    public static void startDevice() throws Exception {
        Emulator.launch("target/LibraryExample.jad");
    }

    /**
     * Reads the static elapsed field of whichever IntroAnimation class is passed in, so the
     * suite's copy and each fresh copy are read apart.
     */
    private static int elapsed(Class<?> intro) throws Exception {
        Field field = intro.getDeclaredField("elapsed");
        field.setAccessible(true);
        return field.getInt(null);
    }

    /** A fresh IntroAnimation class, which finds the art "/40" only when asked to. */
    private static Class<?> intro(final boolean withArt) throws Exception {
        // Each call builds a new loader that defines IntroAnimation from the compiled bytes itself
        // instead of asking its parent, so each copy gets its own statics. Every other class still
        // comes from the parent.
        return new ClassLoader(GameTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("IntroAnimation")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] code = Files.readAllBytes(Paths.get("target/classes/IntroAnimation.class"));
                    return defineClass(name, code, 0, code.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            // With withArt false, every resource lookup through this loader answers null, which is
            // how the art goes missing for that copy.
            public URL getResource(String name) {
                return withArt ? super.getResource(name) : null;
            }
        }.loadClass("IntroAnimation");
    }

    /**
     * A canvas that paints nothing, only handed to the intro as its target.
     */
    private static Canvas canvas() {
        return new Canvas() {
            protected void paint(Graphics g) {
            }
        };
    }

    @Test
    public void gloftPlaysTheIntroFullScreenToItsEndAndPauseHoldsItsClock() throws Exception {
        // The server answers every request with "active", and jadFor points the copied JAD's
        // Subscription-URL at this server's port.
        HttpServer server = Emulator.serve("active");
        try {
            MIDlet midlet = Emulator.launch(Emulator.jadFor(server.getAddress().getPort()));
            Displayable core = Emulator.awaitCurrent("GameCore", 5000);
            assertEquals(240, core.getWidth());
            assertEquals(320, core.getHeight());
            // The suite's own IntroAnimation, taken from its MIDlet loader, not a fresh copy.
            Class<?> intro = Class.forName("IntroAnimation", true, midlet.getClass().getClassLoader());
            Thread.sleep(300);
            assertEquals(Boolean.TRUE, Emulator.call(intro, "isRunning"));
            MIDletBridge.getMIDletAccess(midlet).pauseApp();
            Thread.sleep(200);
            int paused = elapsed(intro);
            Thread.sleep(300);
            assertEquals(paused, elapsed(intro));
            MIDletBridge.getMIDletAccess(midlet).startApp();
            Thread.sleep(300);
            int resumed = elapsed(intro);
            // The paused reading comes 200 ms after pauseApp. Had the clock run while paused, it
            // would gain that 300 ms sleep plus the 300 ms after startApp, about 600, so the upper
            // bound shows the pause was not counted.
            assertTrue(resumed > paused && resumed < paused + 600);
            Field finished = intro.getDeclaredField("finished");
            finished.setAccessible(true);
            // Polls up to 200 times at 50 ms, 10 seconds in all, for the intro to finish; the
            // clock must then stand at exactly 7000.
            for (int i = 0; i < 200 && !finished.getBoolean(null); i++) {
                Thread.sleep(50);
            }
            assertEquals(7000, elapsed(intro));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pauseBlocksTheNextFrameAndResumeShiftsTheClockPastThePause() throws Exception {
        final Class<?> intro = intro(true);
        Emulator.call(intro, "initialize");
        assertTrue((Boolean) Emulator.call(intro, "nextFrame"));
        Emulator.call(intro, "pause");
        // nextFrame on a paused intro must block: after 400 ms the thread is still waiting, and
        // only resume lets it return.
        Thread frame = new Thread(new Runnable() {
            public void run() {
                try {
                    Emulator.call(intro, "nextFrame");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        frame.start();
        frame.join(400);
        assertTrue(frame.isAlive());
        Emulator.call(intro, "resume");
        frame.join(1000);
        assertFalse(frame.isAlive());
        // More than 400 ms passed while paused, yet the clock is under 200, so resume moved the
        // clock past the pause.
        assertTrue(elapsed(intro) < 200);
    }

    @Test
    public void cancelEndsTheIntroAfterOneBlackFrame() throws Exception {
        Class<?> intro = intro(true);
        Canvas canvas = canvas();
        Emulator.call(intro, "initialize");
        assertTrue((Boolean) Emulator.call(intro, "nextFrame"));
        // After cancel, nextFrame still answers true once for the black frame, and false after
        // that.
        assertTrue((Boolean) Emulator.call(intro, "cancel"));
        assertTrue((Boolean) Emulator.call(intro, "nextFrame"));
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        // The image is filled white first, so every pixel that reads black in the canvas's area
        // was painted by drawFrame.
        assertTrue((Boolean) Emulator.call(intro, "drawFrame", canvas, g));
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        for (int pixel : pixels) {
            assertEquals(0, pixel & 0xFFFFFF);
        }
        assertFalse((Boolean) Emulator.call(intro, "nextFrame"));
    }

    @Test
    public void missingArtEndsThePlayAtOnce() throws Exception {
        Class<?> intro = intro(false);
        long start = System.currentTimeMillis();
        // With no art, play must return within a second and leave the intro not running.
        Emulator.call(intro, "play", canvas());
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(Boolean.FALSE, Emulator.call(intro, "isRunning"));
    }
}
