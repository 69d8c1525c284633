/*
 * Base MIDlet that builds one shared GameCore on first start, runs init and configures the display
 * for 240x320, then calls prepare and resume on every start. Pause goes to GameCore's static
 * pause, and destroy drops the core.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MidletBase extends MIDlet {

    static MidletBase midlet = null;

    private boolean initialized = false;

    public void registerInstance() {
        if (this.initialized) return;
        this.initialized = true;
        midlet = this;
    }

    private static GameCore gameCore;

    public void startApp() {
        this.registerInstance();
        if (gameCore == null) {
            gameCore = new GameCore(this, Display.getDisplay(this));
            gameCore.init();
            DisplayConfigurer.setup(midlet, gameCore, 240, 320);
        }
        gameCore.prepare();
        gameCore.resume();
    }

    public void pauseApp() {
        GameCore.pause();
    }

    public void destroyApp(boolean unconditional) {
        gameCore = null;
        notifyDestroyed();
    }
}
