/*
 * The game's Canvas base and the drawing helpers that SpriteSheet calls statically. The helpers
 * that take no Graphics draw on the one in graphics, which a subclass sets while it paints.
 * Effects and the view transform are off: nothing turns them on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameView extends Canvas {

    // The Graphics being painted with; set by the subclass's paint.
    static Graphics graphics;

    private static int blendColor;

    static boolean transformEnabled;
    static boolean transformedAlpha;
    static int transformedWidth;
    static int transformedHeight;

    static boolean isEffectEnabled(int effect) {
        return false;
    }

    static int getEffectValue(int effect, int fallback) {
        return fallback;
    }

    static int getTransformMode() {
        return 0;
    }

    static void setBlendColor(int argb) {
        blendColor = argb;
    }

    // Fills with the blend colour, its alpha honoured.
    static void fillRectBlended(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = blendColor;
        }
        g.drawRGB(row, 0, 0, x, y, w, h, true);
    }

    // Outlines w + 1 by h + 1 pixels, as Graphics.drawRect does, in a colour with alpha.
    static void drawRectBlended(Graphics g, int x, int y, int w, int h, int argb) {
        blendColor = argb;
        fillRectBlended(g, x, y, w + 1, 1);
        fillRectBlended(g, x, y + h, w + 1, 1);
        fillRectBlended(g, x, y + 1, 1, h - 1);
        fillRectBlended(g, x + w, y + 1, 1, h - 1);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawArc(int x, int y, int w, int h, int start, int arc) {
        graphics.drawArc(x, y, w, h, start, arc);
    }

    static void fillArc(int x, int y, int w, int h, int start, int arc) {
        graphics.fillArc(x, y, w, h, start, arc);
    }

    /**
     * Side is the edge where c1 lies, as a Graphics anchor: LEFT, RIGHT, TOP or BOTTOM; the colour
     * goes to c2 at the opposite edge.
     */
    static void fillGradient(int x, int y, int w, int h, int c1, int c2, int side) {
        boolean vertical = side == Graphics.TOP || side == Graphics.BOTTOM;
        int steps = vertical ? h : w;
        for (int i = 0; i < steps; i++) {
            int k = side == Graphics.RIGHT || side == Graphics.BOTTOM ? steps - 1 - i : i;
            int span = steps > 1 ? steps - 1 : 1;
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (c1 >> shift) & 0xFF;
                int b = (c2 >> shift) & 0xFF;
                color |= (a + (b - a) * k / span) << shift;
            }
            graphics.setColor(color);
            if (vertical) {
                graphics.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                graphics.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static boolean hasClip(Graphics g) {
        return g != null;
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static void drawRgb(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
    }

    /**
     * Draws w by h source pixels turned by SpriteSheet's transform bits (1 mirrors, 2 flips, 4
     * turns a quarter clockwise, which swaps the drawn width and height).
     */
    static void drawRgbTransformed(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h,
            boolean alpha, boolean partialAlpha, int transform) {
        if ((transform & 0x7) == 0) {
            g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
            return;
        }
        boolean turned = (transform & 0x4) != 0;
        int outWidth = turned ? h : w;
        int outHeight = turned ? w : h;
        int[] pixels = SpriteSheet.transformPixels(rgb, outWidth, outHeight, transform);
        g.drawRGB(pixels, 0, outWidth, x, y, outWidth, outHeight, alpha);
    }

    static Image createImage(int[] rgb, int w, int h, boolean alpha) {
        return Image.createRGBImage(rgb, w, h, alpha);
    }

    static int[] applyViewTransform(Graphics g, int[] rgb, int x, int y, int w, int h, int transform,
            boolean alpha, boolean partialAlpha) {
        boolean turned = (transform & 0x4) != 0;
        transformedWidth = turned ? h : w;
        transformedHeight = turned ? w : h;
        transformedAlpha = alpha;
        return SpriteSheet.transformPixels(rgb, transformedWidth, transformedHeight, transform);
    }

    static int[] applyViewTransformImage(Graphics g, Image image, int x, int y, int w, int h, int transform,
            boolean alpha, boolean partialAlpha) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return applyViewTransform(g, rgb, x, y, w, h, transform, alpha, partialAlpha);
    }
}
