/*
 * The shared game screen. Its content is IntroAnimation: resume starts the intro on a thread of
 * its own the first time and resumes it afterwards, so the caller never blocks; paint hands the
 * Graphics to the intro while it runs and paints black once it has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCore extends GameView implements Runnable {

    private final Display display;
    private Thread introThread;
    private boolean introStarted;

    GameCore(MIDlet midlet, Display display) {
        this.display = display;
    }

    void init() {
        this.introThread = new Thread(this);
    }

    void prepare() {
        this.display.setCurrent(this);
    }

    void resume() {
        if (!this.introStarted) {
            this.introStarted = true;
            this.introThread.start();
            return;
        }
        IntroAnimation.resume();
    }

    static void pause() {
        IntroAnimation.pause();
    }

    public void run() {
        IntroAnimation.play(this);
        this.repaint();
    }

    protected void paint(Graphics g) {
        graphics = g;
        if (!IntroAnimation.drawFrame(this, g)) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }
}
