/*
 * Puts the game core in full-screen mode and makes it current on the MIDlet's display; the
 * width and height are those of the stage the game draws, which the device's screen provides.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DisplayConfigurer {

    static void setup(MIDlet midlet, GameCore core, int width, int height) {
        core.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(core);
    }
}
