/*
 * Test helper: starts a suite's JAD in MicroEmulator's headless host inside the test JVM, as the
 * README's start does in the window, and reads the screen it shows.
 */
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.sun.net.httpserver.HttpServer;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Emulator {

    private Emulator() {
    }

    /** Starts the JAD on a thread of its own and returns the new MIDlet as soon as it exists. */
    static MIDlet launch(final String jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--device", "device/device.xml", jad});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 1000; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && !midlet.getClass().getName().startsWith("org.microemu")) {
                return midlet;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the suite did not start: " + jad);
    }

    /** Writes a copy of the suite's JAD beside its jar, with Subscription-URL set to the given port. */
    static String jadFor(int port) throws Exception {
        File jad = new File("target/GloftZOM2.jad");
        String text = new String(Files.readAllBytes(jad.toPath()), StandardCharsets.UTF_8)
                .replace("http://localhost:8123/", "http://localhost:" + port + "/");
        File copy = new File("target", "GloftZOM2-" + port + ".jad");
        Files.write(copy.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return copy.getPath();
    }

    /** A subscription server on a free port that answers every GET with 200 and the body. */
    static HttpServer serve(final String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** A port that nothing listens on. */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Displayable current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Waits until the current displayable is an instance of the named class. */
    static Displayable awaitCurrent(String className, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable shown = current();
            if (shown != null && shown.getClass().getName().equals(className)) {
                return shown;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + className + ", current: " + current());
    }

    @SuppressWarnings("unchecked")
    static Vector<Command> commands(Displayable displayable) throws Exception {
        Method get = Displayable.class.getDeclaredMethod("getCommands");
        get.setAccessible(true);
        return (Vector<Command>) get.invoke(displayable);
    }

    /** Calls a static method of the class that the MIDlet's own class loader holds. */
    static Object call(MIDlet midlet, String className, String method, Object... args) throws Exception {
        return call(Class.forName(className, true, midlet.getClass().getClassLoader()), method, args);
    }

    /** Calls a static method of the class, private ones too. */
    static Object call(Class<?> type, String method, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + method);
    }
}
