/*
 * Runs the game's MIDlet in the emulator against a server from Emulator.serve, or against a closed
 * port, and checks what its subscription check shows and what it leaves in record stores. Each
 * test launches from a JAD built for that port, then polls the current screen and reads its first
 * StringItem and its command labels. Reflective calls to saveRecord, loadRecord and deleteStore
 * seed and inspect the failsafeMark store. Tests that start a server stop it in finally, so the
 * port is freed even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** GloftZOM2's start behind the subscription check, through the suite's JAD in the emulator. */
public class SubscriptionTest {

    /**
     * Text expected while a check runs; tests pair it with an empty command list.
     */
    private static final String WAIT = "Please wait, connecting to network...";

    private static String text(Form form) {
        // Assumes item 0 is a StringItem; any other item type throws ClassCastException.
        return ((StringItem) form.get(0)).getText();
    }

    private static String labels(Form form) throws Exception {
        // Labels are joined in the order Emulator.commands returns them, so "Retry Exit" checks
        // both set and order; no commands gives "".
        StringBuilder labels = new StringBuilder();
        for (Command command : Emulator.commands(form)) {
            labels.append(command.getLabel()).append(' ');
        }
        // Trim removes the trailing separator, e.g. "Retry Exit " becomes "Retry Exit".
        return labels.toString().trim();
    }

    private static Form awaitText(String end, long millis) throws Exception {
        long stop = System.currentTimeMillis() + millis;
        // Re-reads the current screen every 20 ms, because the text changes while the check runs;
        // the first match wins.
        while (System.currentTimeMillis() < stop) {
            if (Emulator.current() instanceof Form && text((Form) Emulator.current()).endsWith(end)) {
                return (Form) Emulator.current();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no text ending in " + end);
    }

    private static Command command(Form form, String label) throws Exception {
        for (Command command : Emulator.commands(form)) {
            // Exact, case-sensitive match; the first command with that label is returned.
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        throw new AssertionError("no command " + label);
    }

    @Test
    public void activeSubscriptionDeletesTheFailsafeStoreAndStartsTheGame() throws Exception {
        HttpServer server = Emulator.serve("active");
        try {
            MIDlet midlet = Emulator.launch(Emulator.jadFor(server.getAddress().getPort()));
            Emulator.call(midlet, "GloftZOM2", "saveRecord", "failsafeMark", "1");
            Emulator.awaitCurrent("GameCore", 5000);
            // Null means the store is gone, not just emptied.
            assertNull(Emulator.call(midlet, "GloftZOM2", "loadRecord", "failsafeMark"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expiredSubscriptionShowsTheExpiryTextWithOnlyExitAndExitEndsTheMidlet() throws Exception {
        HttpServer server = Emulator.serve("expired");
        try {
            MIDlet midlet = Emulator.launch(Emulator.jadFor(server.getAddress().getPort()));
            Form form = (Form) Emulator.awaitCurrent("javax.microedition.lcdui.Form", 2000);
            assertEquals("Validating Subscription", form.getTitle());
            // The Form captured above is read again afterwards, so the test relies on the same
            // Form being updated in place.
            awaitText("renew your subscription at Vantel portal!", 5000);
            assertTrue(text(form).startsWith("Subscription expired."));
            assertEquals("Exit", labels(form));
            ((CommandListener) midlet).commandAction(command(form, "Exit"), form);
            // After Exit, the bridge no longer reports this MIDlet as current.
            assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedChecksRetryOnceThenSpendAFailsafeLaunch() throws Exception {
        // A closed port makes every connection attempt fail.
        Emulator.launch(Emulator.jadFor(Emulator.closedPort()));
        Form form = (Form) Emulator.awaitCurrent("javax.microedition.lcdui.Form", 2000);
        assertEquals(WAIT, text(form));
        assertEquals("", labels(form));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.awaitCurrent("GameCore", 6000);
        // With no mark seeded, the game still starts after failures, and the mark then reads "1".
        assertEquals("1", Emulator.call(midlet, "GloftZOM2", "loadRecord", "failsafeMark"));
    }

    @Test
    public void failedChecksWithNoLaunchesLeftShowTheErrorWithRetryAndExit() throws Exception {
        MIDlet midlet = Emulator.launch(Emulator.jadFor(Emulator.closedPort()));
        // "0" leaves no failsafe launches, so failures must end on the error screen.
        Emulator.call(midlet, "GloftZOM2", "saveRecord", "failsafeMark", "0");
        Form form = awaitText("(code:-1)", 6000);
        assertTrue(text(form).startsWith("Unable to connect to network for subscription validation. Try again later."));
        assertEquals("Retry Exit", labels(form));
        ((CommandListener) midlet).commandAction(command(form, "Retry"), form);
        // Retry reuses the same Form: it returns to the waiting text with no commands.
        assertEquals(WAIT, text(form));
        assertEquals("", labels(form));
        awaitText("(code:-1)", 4000);
        assertEquals("Retry Exit", labels(form));
        // Failed retries leave the mark at "0".
        assertEquals("0", Emulator.call(midlet, "GloftZOM2", "loadRecord", "failsafeMark"));
    }

    @Test
    public void recordStoresKeepOneOverwrittenRecordUntilDeleted() throws Exception {
        MIDlet midlet = Emulator.launch(Emulator.jadFor(Emulator.closedPort()));
        Emulator.call(midlet, "GloftZOM2", "saveRecord", "store", "first");
        // The second save overwrites the first, so the store holds one record.
        Emulator.call(midlet, "GloftZOM2", "saveRecord", "store", "second");
        assertEquals("second", Emulator.call(midlet, "GloftZOM2", "loadRecord", "store"));
        Emulator.call(midlet, "GloftZOM2", "deleteStore", "store");
        assertNull(Emulator.call(midlet, "GloftZOM2", "loadRecord", "store"));
    }
}
