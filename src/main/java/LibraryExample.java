/*
 * The library example: builds a small sprite blob in SpriteSheet.loadData's format and draws its
 * filled and outlined rectangles, arc and palette pixel cell through a layered entry and a
 * sequence, outlines what getBounds and SpriteFrame measure, and lays out and draws text through
 * font.bin. Started from target/LibraryExample.jad.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class LibraryExample extends MIDlet {

    static final String TEXT = "SpriteSheet lays out this text with BitmapFont and breaks it into lines that fit.";

    private static ByteArrayOutputStream blob;

    private static void u8(int value) {
        blob.write(value & 0xFF);
    }

    private static void u16(int value) {
        u8(value);
        u8(value >> 8);
    }

    private static void u32(int value) {
        u16(value);
        u16(value >> 16);
    }

    /**
     * Cells: 0 a filled rectangle, 1 an outlined one, 2 a filled arc, 3 an 8 by 8 pixel cell.
     * Entry 0 layers cells 0, 1 and 2; entry 1 holds cell 3. Sequence 0 shows entry 0, then
     * entry 1 moved 80 right and 4 down. Two palettes of four colours colour the pixel cell.
     */
    static byte[] buildSprite() {
        blob = new ByteArrayOutputStream();
        u16(0);
        // 0x1000: entry bounds are measured at load; 0x1000000: palettes and pixel data follow.
        u32(0x1001000);
        u16(4);
        u8(0xFE);
        u32(0xFF3366CC);
        u8(40);
        u8(24);
        u8(0xFF);
        u32(0xFFFFCC00);
        u8(40);
        u8(24);
        u8(0xFB);
        u32(0xFF33CC66);
        u8(30);
        u8(30);
        u16(0);
        u16(270);
        u8(0);
        u8(8);
        u8(8);
        // Layer slots: cell id, x and y offset, flags.
        u16(4);
        int[] slots = {0, 0, 0, 1, 0, 0, 2, 45, -3, 3, 0, 0};
        for (int i = 0; i < slots.length; i += 3) {
            u8(slots[i]);
            u8(slots[i + 1]);
            u8(slots[i + 2]);
            u8(0);
        }
        // Entries: slot count and first slot.
        u16(2);
        u8(3);
        u16(0);
        u8(1);
        u16(3);
        // Sequence references: entry, reference, x and y offset, transform bits.
        u16(2);
        int[] refs = {0, 0, 0, 0, 0, 1, 0, 80, 4, 0};
        for (int i = 0; i < refs.length; i++) {
            u8(refs[i]);
        }
        u16(1);
        u8(2);
        u16(0);
        // Two palettes of four ARGB colours, then one byte a pixel.
        u16(0x8888);
        u8(2);
        u8(4);
        int[] palettes = {0x00000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF0000FF,
                0x00000000, 0xFF000000, 0xFF00FF00, 0xFFFFFF00};
        for (int i = 0; i < palettes.length; i++) {
            u32(palettes[i]);
        }
        u16(0x5602);
        u16(0);
        u16(0);
        u16(0);
        u16(64);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                u8(x == 0 || y == 0 || x == 7 || y == 7 ? 1 : (x + y) % 2 + 2);
            }
        }
        return blob.toByteArray();
    }

    static class View extends GameView {
        final SpriteSheet sheet = new SpriteSheet();
        final SpriteFrame frame = new SpriteFrame();

        View() {
            setFullScreenMode(true);
            byte[] data = buildSprite();
            this.sheet.loadData(data, 0);
            this.frame.loadFrameCoords(data, 0);
            this.sheet.setStyle(null);
        }

        protected void paint(Graphics g) {
            graphics = g;
            g.setColor(0x202020);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Sequence 0 at (20, 20): entry 0, then entry 1 with palette 0.
            this.sheet.drawCell(g, 0, 0, 20, 20, 0);
            this.sheet.drawCell(g, 0, 1, 20, 20, 0);
            // Entry 0 mirrored, and the pixel cell in palette 1.
            this.sheet.drawCellSimple(g, 0, 120, 60, 1);
            this.sheet.setTextColor(1);
            this.sheet.drawCellSimple(g, 1, 200, 64, 0);
            this.sheet.setTextColor(0);
            // What getBounds measures of entry 0, and SpriteFrame's rectangle of sequence 0's second cell.
            int[] r = new int[4];
            this.sheet.getBounds(r, 0, 0, 0, 0);
            g.setColor(0xFFFFFF);
            g.drawRect(20 + r[0], 100 + r[1], r[2] - r[0], r[3] - r[1]);
            this.frame.computeFrameRect(r, 0, 1, 20, 100, 0);
            g.drawRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
            short[] lines = this.sheet.layoutText(TEXT, 200, 0);
            this.sheet.drawTextLines(g, TEXT, lines, 20, 150, 0, -1, 0);
            this.sheet.setTextColor(1);
            this.sheet.drawText(g, "Palette 1, centred", getWidth() / 2, 290, Graphics.HCENTER);
            this.sheet.setTextColor(0);
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(new View());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
