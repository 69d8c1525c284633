/*
 * Test probe: LibraryTest loads it into the library example's own MIDlet class loader, where
 * BitmapFont finds font.bin, and reads what it draws on a white 240x320 image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LibraryChecks {

    private static Image image;
    private static SpriteSheet sheet;

    private static Graphics fresh() {
        image = Image.createImage(240, 320);
        GameView.graphics = image.getGraphics();
        sheet = new SpriteSheet();
        sheet.loadData(LibraryExample.buildSprite(), 0);
        sheet.setStyle(null);
        return GameView.graphics;
    }

    private static int[] pixels() {
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    public static int[] sequence() {
        Graphics g = fresh();
        sheet.drawCell(g, 0, 0, 20, 20, 0);
        sheet.drawCell(g, 0, 1, 20, 20, 0);
        return pixels();
    }

    public static int[] pixelCell(Integer palette, Integer transform) {
        Graphics g = fresh();
        sheet.setTextColor(palette.intValue());
        sheet.drawCellSimple(g, 1, 100, 100, transform.intValue());
        return pixels();
    }

    /** Draws the pixel cell, then the same cell of a sheet whose pixel data names the second run-length code. */
    public static int[] secondRunLengthCell() {
        pixelCell(Integer.valueOf(0), Integer.valueOf(0));
        byte[] data = LibraryExample.buildSprite();
        // The compression code stands before the four cells' lengths and the 64 pixel bytes.
        data[data.length - 74] = 0x40;
        data[data.length - 73] = (byte) 0xA6;
        Graphics g = fresh();
        sheet = new SpriteSheet();
        sheet.loadData(data, 0);
        sheet.drawCellSimple(g, 1, 100, 100, 0);
        return pixels();
    }

    public static int[] frames() {
        fresh();
        int[] bounds = new int[8];
        sheet.getBounds(bounds, 0, 0, 0, 0);
        SpriteFrame frame = new SpriteFrame();
        frame.loadFrameCoords(LibraryExample.buildSprite(), 0);
        int[] rect = new int[4];
        frame.computeFrameRect(rect, 0, 1, 20, 100, 0);
        System.arraycopy(rect, 0, bounds, 4, 4);
        return bounds;
    }

    public static short[] layout(String text, Integer width) {
        fresh();
        return (short[]) sheet.layoutText(text, width.intValue(), 0).clone();
    }

    public static int[] lines(String text, Integer width) {
        Graphics g = fresh();
        sheet.drawTextLines(g, text, sheet.layoutText(text, width.intValue(), 0), 20, 20, 0, -1, 0);
        return pixels();
    }

    public static int[] text(String text) {
        Graphics g = fresh();
        sheet.drawText(g, text, 20, 20, 0);
        return pixels();
    }
}
