/*
 * Launches the library example once, takes the screen from its view, and loads LibraryChecks into
 * the example's MIDlet class loader. Each test calls a probe by reflection. It then checks the
 * returned pixels, rectangles or line table against values that follow from the sprite blob
 * LibraryExample.buildSprite writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** SpriteSheet, SpriteFrame and BitmapFont, run through LibraryChecks in the library example's MIDlet. */
public class LibraryTest {

    /**
     * LibraryChecks as the example's MIDlet loader holds it; every probe call goes through this
     * class.
     */
    private static Class<?> checks;

    @BeforeClass
    public static void startExample() throws Exception {
        MIDlet example = Emulator.launch("target/LibraryExample.jad");
        // The example's own view sets GameView.graphics when it paints: a form takes the screen so that it stops.
        Emulator.awaitCurrent("LibraryExample$View", 2000);
        Display.getDisplay(example).setCurrent(new Form("checks"));
        // Gives the display time to switch to the form before any probe draws.
        Thread.sleep(200);
        MIDletClassLoader loader = (MIDletClassLoader) example.getClass().getClassLoader();
        loader.addClassURL("LibraryChecks");
        checks = loader.loadClass("LibraryChecks");
    }

    /**
     * Unwraps InvocationTargetException so that a failure inside a probe reports its own
     * exception.
     */
    private static Object probe(String name, Object... args) throws Throwable {
        try {
            return Emulator.call(checks, name, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Pixels are rows of 240, so (20, 20) is index 20 * 240 + 20 = 4820.
     */
    private static int at(int[] pixels, int x, int y) {
        return pixels[y * 240 + x];
    }

    @Test
    public void aSequenceDrawsItsLayeredShapesAndThePixelCell() throws Throwable {
        // Sequence 0 at (20, 20) puts entry 1's pixel cell at (100, 24). Its border is palette
        // index 1, white. At cell (1, 1) the index is (1 + 1) % 2 + 2 = 2, red, and at (2, 1) it
        // is 3, blue.
        int[] pixels = (int[]) probe("sequence");
        assertEquals(0xFFCC00, at(pixels, 20, 20));
        assertEquals(0x3366CC, at(pixels, 30, 30));
        assertEquals(0xFFCC00, at(pixels, 59, 43));
        assertEquals(0x33CC66, at(pixels, 70, 32));
        assertEquals(0xFFFFFF, at(pixels, 90, 42));
        assertEquals(0xFFFFFF, at(pixels, 100, 24));
        assertEquals(0xFF0000, at(pixels, 101, 25));
        assertEquals(0x0000FF, at(pixels, 102, 25));
    }

    @Test
    public void boundsAndFrameRectanglesMeasureEntriesAndSequenceCells() throws Throwable {
        // Entry 0 spans the rectangles from (0, 0) and the 30-wide arc at (45, -3), so its bounds
        // reach 75 across and 27 down. Sequence 0's second cell at (20, 100) moves by 80 and 4 to
        // (100, 104) and is 8 by 8.
        assertArrayEquals(new int[] {0, -3, 75, 27, 100, 104, 108, 112}, (int[]) probe("frames"));
    }

    @Test
    public void textIsLaidOutIntoLinesWithinTheWidthAndDrawnThere() throws Throwable {
        short[] lines = (short[]) probe("layout", LibraryExample.TEXT, 200);
        assertEquals(5, lines[0]);
        // lines[0] is the line count, and each line then takes three shorts: its end at 3 * line +
        // 1 and its width at 3 * line + 2. With 5 lines, index 13 holds the last end, the text's
        // length.
        assertEquals(LibraryExample.TEXT.length(), lines[lines[0] * 3 - 2]);
        int[] pixels = (int[]) probe("lines", LibraryExample.TEXT, 200);
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != 0xFFFFFF) {
                drawn++;
                // Drawn at x 20 with width 200, every inked pixel must fall in columns 20 to 219.
                assertTrue(i % 240 >= 20 && i % 240 < 220);
            }
        }
        assertTrue(drawn > 500);
    }

    @Test
    public void mirrorFlagsFlipThePixelCellAcrossItsAnchor() throws Throwable {
        int[] mirrored = (int[]) probe("pixelCell", 0, 1);
        // Unmirrored, cell column c lands at 100 + c; mirrored, it lands at 99 - c. Column 1 (red)
        // goes to 98 and column 2 (blue) to 97, and 101 stays white background.
        assertEquals(0xFF0000, at(mirrored, 98, 101));
        assertEquals(0x0000FF, at(mirrored, 97, 101));
        assertEquals(0xFFFFFF, at(mirrored, 101, 101));
        int[] flipped = (int[]) probe("pixelCell", 0, 2);
        // Flipping does the same to rows: row 1 lands at 98, and row 6, where (1 + 6) % 2 + 2 = 3,
        // lands at 93 in blue.
        assertEquals(0xFF0000, at(flipped, 101, 98));
        assertEquals(0x0000FF, at(flipped, 101, 93));
        assertEquals(0xFFFFFF, at(flipped, 101, 101));
    }

    @Test
    public void theSecondPaletteRecoloursThePixelCell() throws Throwable {
        int[] pixels = (int[]) probe("pixelCell", 1, 0);
        // Palette 1 maps indices 1, 2 and 3 to black, green and yellow.
        assertEquals(0x000000, at(pixels, 100, 100));
        assertEquals(0x00FF00, at(pixels, 101, 101));
        assertEquals(0xFFFF00, at(pixels, 102, 101));
    }

    @Test
    public void aCellInACompressionTheDecoderLacksDrawsNoStalePixels() throws Throwable {
        // The probe first draws the usual cell, then draws on a new image the cell whose pixel
        // data names the other code. The whole image staying white shows nothing from the first
        // draw comes back.
        int[] pixels = (int[]) probe("secondRunLengthCell");
        for (int i = 0; i < pixels.length; i++) {
            assertEquals(0xFFFFFF, pixels[i]);
        }
    }

    @Test
    public void narrowerLinesBreakAtSpacesIntoMoreLines() throws Throwable {
        short[] lines = (short[]) probe("layout", LibraryExample.TEXT, 130);
        assertTrue(lines[0] > 5);
        for (int line = 0; line < lines[0]; line++) {
            int end = lines[line * 3 + 1];
            // Each line's width stays within 130, and each line ends at the text's end or just
            // before a space.
            assertTrue(lines[line * 3 + 2] <= 130);
            assertTrue(end == LibraryExample.TEXT.length() || LibraryExample.TEXT.charAt(end) == ' ');
        }
    }

    @Test
    public void aMissingGlyphAdvancesLikeASpaceAndDrawsNothing() throws Throwable {
        // U+4E2D must leave exactly the pixels "A B" leaves, and differ from "AB", so it advances
        // without drawing.
        int[] missing = (int[]) probe("text", "A\u4E2DB");
        assertArrayEquals((int[]) probe("text", "A B"), missing);
        assertFalse(java.util.Arrays.equals((int[]) probe("text", "AB"), missing));
    }
}
