/*
 * Gates the game's start behind a subscription check run through SubscriptionChecker, showing a
 * status form while it waits. startApp runs checkSubscription until startWithDemo sets started;
 * after that, lifecycle calls go to MidletBase. onCheckResult reads the checker's result code. A
 * zero code with an active subscription clears the failsafe record and starts the game. Any other
 * code is retried once, then spends one stored failsafe launch, and only shows Retry and Exit when
 * none remain.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class GloftZOM2 extends MidletBase implements CommandListener {
    private boolean initialized2;
    public static boolean playDemo;
    private static boolean started = false;

    public static GloftZOM2 instance = null;

    public void registerInstance2() {
        if (this.initialized2) return;
        this.initialized2 = true;
        instance = this;
    }

    /**
     * Indexed as [languageIndex][key]; there is a single language row, so languageIndex must stay
     * 0 or getString throws.
     */
    private static final String[][] strings = {{"Exit", "Retry", "Validating Subscription", "Unable to connect to network for subscription validation. Try again later.", "Subscription expired. You can renew your subscription at Vantel portal!", "Demo", "Please wait, connecting to network...", "Unable to connect to network for subscription validation. Continue to demo or retry?", "Proceeding to demo version..."}};

    private static boolean firstStart = true;
    private static int languageIndex = 0;

    private static Form form;
    private static StringItem statusItem;
    private static SubscriptionChecker checker;
    private static boolean isDemo = false;
    private static int lastResult;
    private static Command exitCommand;
    private static Command retryCommand;
    /**
     * Number of automatic repeats after a failed check before the failsafe logic runs; the Retry
     * command resets it to 1.
     */
    private static int retryCount = 1;

    /**
     * Keeps one value per store by overwriting record 1 when it exists and adding it otherwise;
     * any failure is swallowed, so the write can be lost silently.
     */
    public static void saveRecord(String recordStoreName, String data) {
        RecordStore rs = null;
        byte[] dataBytes = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            dataBytes = data.getBytes();
            if (rs.getNumRecords() >= 1) {
                rs.setRecord(1, dataBytes, 0, dataBytes.length);
            } else {
                rs.addRecord(dataBytes, 0, dataBytes.length);
            }
        } catch (Exception e) { }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) { }
        }
    }

    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) { }
    }

    /**
     * Returns record 1 as a string, or null when the store is empty or cannot be opened.
     */
    public static String loadRecord(String recordStoreName) {
        RecordStore rs = null;
        byte[] dataBytes = null;
        String data = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() >= 1) {
                dataBytes = rs.getRecord(1);
                data = new String(dataBytes);
            }
        } catch (Exception e) { }
        // If opening threw, rs is still null and this close raises an exception that is caught
        // here.
        try {
            rs.closeRecordStore();
        } catch (Exception e) { }
        return data;
    }

    public void startWithDemo(boolean demo) {
        // Must be set before startApp so that call reaches MidletBase instead of repeating the
        // check.
        started = true;
        playDemo = demo;
        startApp();
    }

    public void pauseApp() {
        // Before the game has started there is no game core to pause, so the pause is ignored.
        if (this.started) {
            super.pauseApp();
        }
    }

    public void startApp() {
        if (this.started) {
            super.startApp();
            return;
        }
        this.checkSubscription();
    }

    // Number of launches still allowed without a successful network check
    private int readFailsafeCount() {
        String count = loadRecord("failsafeMark");
        if (count == null) {
            // No record yet means two launches may still pass without a network check.
            return 2;
        }
        return Integer.parseInt(count);
    }

    private static String getString(int key) {
        return strings[languageIndex][key];
    }

    public void checkSubscription() {
        // The firstStart guard makes later startApp calls do nothing until the game has started.
        if (firstStart) {
            firstStart = false;
            // The emulator skips the subscription check
            try {
                if (Class.forName("emulator.GLEmulator") != null) {
                    isDemo = true;
                    finish();
                    return;
                }
            } catch (Exception e) { }
            checker = new SubscriptionChecker(this);
            // An already known subscription starts the game without ever showing the form.
            if (checker.isSubscribed()) {
                isDemo = true;
                finish();
                return;
            }
            statusItem = new StringItem(null, getString(6));
            form = new Form(getString(2), new Item[] {statusItem});
            // In MIDP, 7 is Command.EXIT and 4 is Command.OK, both with priority 1.
            exitCommand = new Command(getString(0), 7, 1);
            retryCommand = new Command(getString(1), 4, 1);
            form.setCommandListener(this);
            Display.getDisplay(this).setCurrent(form);
            try {
                // Pauses one second after the form becomes current, before the first check.
                Thread.sleep(1000L);
            } catch (Exception e) {}
            beginPolling();
        }
    }

    /**
     * Hides both commands while a check runs, so the user cannot act until onCheckResult adds them
     * back.
     */
    private void beginPolling() {
        statusItem.setText(getString(6));
        form.removeCommand(exitCommand);
        form.removeCommand(retryCommand);
        checker.startCheck();
    }

    public void commandAction(Command cmd, Displayable display) {
        if (cmd == exitCommand) {
            finish();
        } else if (cmd == retryCommand) {
            retryCount = 1;
            beginPolling();
        }
    }

    /**
     * Clears the checker, then either starts the game, when isDemo is set, or exits the MIDlet.
     */
    private void finish() {
        try {
            checker = null;
            if (isDemo) {
                startWithDemo(true);
            } else {
                notifyDestroyed();
            }
        } catch (Exception e) { }
    }

    public void onCheckResult() {
        if (checker.isDone()) {
            lastResult = checker.getResultCode();
            // The checker is closed here, but isSubscribed and getResultCode are still read from
            // it below.
            checker.close();
            switch (lastResult) {
                case 0:
                    // A zero code with no active subscription shows the expiry text and leaves
                    // only Exit.
                    if (checker.isSubscribed()) {
                        deleteStore("failsafeMark");
                        isDemo = true;
                        finish();
                    } else {
                        statusItem.setText(getString(4));
                        form.removeCommand(retryCommand);
                        form.addCommand(exitCommand);
                    }
                    break;
                default:
                    // Example with no record: the first failure sleeps, drops retryCount to 0 and
                    // polls again. A second failure reads 2, saves "1" and starts the game. Two
                    // later launches like this save "0". A third shows the error with its code.
                    if (retryCount == 0) {
                        int failsafe = readFailsafeCount();
                        if (failsafe > 0) {
                            failsafe--;
                            // Stored as decimal text so readFailsafeCount can parse it back.
                            saveRecord("failsafeMark", new StringBuffer().append("").append(failsafe).toString());
                            isDemo = true;
                            finish();
                        } else {
                            StringBuffer sb = new StringBuffer();
                            sb.append(getString(3)).append("\n(code:").append(checker.getResultCode()).append(")");
                            statusItem.setText(sb.toString());
                            form.addCommand(retryCommand);
                            form.addCommand(exitCommand);
                        }
                    } else {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) { }
                        retryCount--;
                        beginPolling();
                    }
                    break;
            }
        }
    }

    public GloftZOM2() {
        // The flag is cleared first so registerInstance2 sets the static instance to this object.
        this.initialized2 = false;
        this.registerInstance2();
    }
}
