/*
 * Plays a seven-second intro on a 240 by 320 stage centred on a canvas. It shows a trail of
 * coloured dots circling over black, then nine sprite groups easing in from offsets and a white
 * flash, and ends with black bars that wipe the stage. All state is static and shared: play
 * initializes once, then loops on nextFrame, which paces frames and stores the elapsed time, and
 * repaints after each call. drawFrame renders whatever time nextFrame last stored. Pause, resume,
 * cancel and markFailed act through volatile flags that nextFrame rechecks after each wait, a
 * failure ends the run after one black frame, and release drops the buffers and marks the
 * animation finished.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class IntroAnimation {
    /**
     * Total length in milliseconds; nextFrame caps the elapsed time here and stops on the call
     * after reaching it.
     */
    private static final int LIFE = 7000;

    // Triples of (layer, start time, end time), followed by the stripe start and end times.
    private static final short[] sceneTimes = new short[] {
            0, 0, 6000, 1, 1890, 6000, 2, 1510, 2510, 3, 6000, 7001
    };

    /**
     * Resting position of each of the nine sprite groups; baseY holds the matching y, and the
     * drift tables give how far from it each group starts.
     */
    private static final short[] baseX = new short[] { 13, 141, 86, 10, 112, 44, 121, 22, 52 };

    private static final short[] baseY = new short[] { 60, 63, 64, 100, 125, 178, 201, 13, 283 };

    /**
     * Time in milliseconds at which each group starts moving; before it the group is not drawn at
     * all.
     */
    private static final short[] phaseStarts = new short[] {
            1890, 2090, 2120, 2040, 2080, 2200, 2280, 2680, 2690
    };

    /**
     * Length of each group's ease-in; drawSprites raises anything under 1 to 1 so the progress
     * division never divides by zero.
     */
    private static final short[] phaseDurations = new short[] {
            830, 680, 660, 730, 710, 600, 550, 300, 300
    };

    /**
     * Starting offset from the resting position, scaled by the remaining share of eased progress,
     * so each group begins this far away and settles at zero offset.
     */
    private static final short[] driftX = new short[] {
            -118, 107, 0, -192, 136, 0, 0, 0, 0
    };

    private static final short[] driftY = new short[] {
            0, 0, -185, 0, 0, 150, 127, -43, 45
    };

    /**
     * Start and end opacity per group; only groups 7 and 8 change, fading from 0 to 255, so only
     * their parts get pixel buffers.
     */
    private static final short[] fromAlpha = new short[] {
            255, 255, 255, 255, 255, 255, 255, 0, 0
    };

    private static final short[] toAlpha = new short[] {
            255, 255, 255, 255, 255, 255, 255, 255, 255
    };

    // Records of six values: source x, source y, width, height, offset x, offset y.
    private static final short[] spriteRegions = new short[] {
            0, 252, 81, 54, 16, 7, 205, 21, 3, 2, 0, 0,
            207, 13, 1, 2, 10, 18, 207, 15, 1, 2, 13, 18,
            96, 186, 68, 60, 0, 0, 0, 0, 88, 96, 0, 17,
            81, 272, 45, 17, 14, 0, 95, 96, 84, 78, 34, 58,
            186, 0, 15, 65, 118, 71, 187, 96, 18, 29, 7, 94,
            199, 146, 8, 22, 26, 114, 81, 252, 78, 20, 30, 38,
            164, 226, 15, 15, 11, 76, 186, 65, 9, 13, 16, 39,
            201, 0, 7, 13, 27, 97, 95, 174, 35, 12, 0, 8,
            130, 174, 41, 10, 6, 20, 171, 174, 32, 10, 58, 20,
            195, 65, 10, 9, 12, 60, 142, 289, 53, 8, 53, 30,
            81, 297, 26, 8, 5, 0, 107, 297, 26, 8, 17, 30,
            201, 13, 5, 8, 39, 12, 179, 168, 16, 6, 63, 14,
            201, 21, 4, 5, 10, 38, 206, 13, 1, 4, 25, 126,
            201, 26, 5, 3, 95, 27, 206, 17, 2, 2, 0, 6,
            206, 19, 2, 2, 0, 74, 205, 23, 2, 2, 45, 33,
            206, 26, 2, 2, 28, 74, 201, 29, 2, 2, 28, 79,
            205, 25, 2, 1, 26, 54, 88, 0, 90, 92, 8, 13,
            178, 0, 8, 78, 98, 20, 179, 96, 8, 50, 0, 55,
            81, 289, 61, 8, 35, 5, 0, 96, 95, 90, 0, 0,
            197, 78, 9, 5, 43, 90, 195, 74, 9, 4, 0, 90,
            206, 28, 2, 1, 8, 96, 203, 29, 2, 1, 51, 97,
            0, 186, 96, 66, 0, 0, 179, 146, 20, 22, 99, 0,
            164, 186, 23, 21, 173, 0, 187, 125, 16, 21, 0, 0,
            187, 186, 16, 21, 126, 0, 159, 252, 48, 20, 47, 1,
            164, 207, 19, 19, 149, 1, 183, 207, 19, 18, 24, 2,
            179, 226, 12, 15, 18, 0, 178, 78, 19, 14, 66, 1,
            191, 226, 14, 14, 122, 1, 126, 272, 13, 14, 0, 1,
            139, 272, 13, 14, 34, 1, 152, 272, 13, 14, 51, 1,
            165, 272, 13, 14, 89, 1, 178, 272, 12, 14, 106, 1
    };

    /**
     * Group s owns region records groupOffsets[s] up to but not including groupOffsets[s + 1], so
     * group 3 spans records 7 to 32; the last entry, 58, is the record count, matching the 348
     * values in spriteRegions.
     */
    private static final byte[] groupOffsets = new byte[] { 0, 4, 5, 7, 33, 37, 42, 43, 50, 58 };

    /**
     * Starts true so isRunning reports false before play; release sets it again, after which
     * nextFrame and drawFrame return false.
     */
    private static volatile boolean finished = true;

    /**
     * Once set, nextFrame grants one more frame, during which drawFrame paints black, and then
     * stops.
     */
    private static volatile boolean failed;

    private static volatile boolean paused;

    /**
     * Clock time when pause took effect; resume pushes startTime forward by the span since then.
     */
    private static volatile long pauseStart;

    private static volatile long startTime;

    private static boolean initialized;

    /**
     * Marks that the frame at exactly LIFE has been handed out, so the next nextFrame call ends
     * the loop.
     */
    private static boolean timeCapped;

    /**
     * Marks that the single black frame after a failure has been granted.
     */
    private static boolean exitRequested;

    /**
     * Milliseconds since start, excluding pauses; nextFrame writes it and drawFrame reads it, and
     * volatile makes the latest write visible across threads.
     */
    private static volatile int elapsed;

    private static long lastFrameTime;

    /**
     * 360 entries from buildSinTable, indexed by angle in degrees.
     */
    private static short[] sinTable;

    private static Image spriteSheet;

    /**
     * One strip of 240 by 16 ARGB pixels that drawFlash fills once per frame and blits repeatedly
     * down the stage.
     */
    private static int[] fadeBuffer;

    /**
     * Per region record, the ARGB pixels copied from the sheet, paired with a same-sized scratch
     * array that drawFaded overwrites each frame; entries stay null for groups whose opacity never
     * changes.
     */
    private static int[][] spritePixels;

    private static int[][] spriteAlphaPixels;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private IntroAnimation() {
    }

    /**
     * Resets the shared flags under the class lock so only the first caller proceeds, then
     * allocates buffers and loads the sheet outside the lock.
     */
    private static void initialize() {
        synchronized (IntroAnimation.class) {
            if (initialized) {
                return;
            }
            initialized = true;
            finished = false;
            failed = false;
            paused = false;
            pauseStart = 0L;
            startTime = 0L;
            lastFrameTime = 0L;
            timeCapped = false;
            exitRequested = false;
            elapsed = 0;
        }
        try {
            sinTable = new short[360];
            fadeBuffer = new int[240 * 16];
            // One slot per region record, 58 in all.
            spritePixels = new int[groupOffsets[9]][];
            spriteAlphaPixels = new int[groupOffsets[9]][];
            buildSinTable();
            loadResources();
            // Taken after loading, so the time spent decoding the image does not count toward the
            // animation.
            startTime = System.currentTimeMillis();
        } catch (Exception e) {
            // loadResources sets failed itself when the resource is missing, so both paths end the
            // same way.
            failed = true;
        }
    }

    /**
     * Blocks the calling thread until the animation ends: each iteration advances time, then
     * forces a synchronous repaint; release runs on every exit, including after an exception.
     */
    public static void play(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        initialize();
        try {
            while (nextFrame()) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            release();
        }
    }

    /**
     * Returns true while another frame should be painted. It may sleep while paused, then to keep
     * frames at least 20 ms apart, then again if a pause arrived meanwhile; finished and failed
     * are rechecked after each wait because other threads can change them.
     */
    public static boolean nextFrame() {
        if (finished) {
            return false;
        }
        // A failure grants exactly one more frame so drawFrame can paint the stage black, and
        // returns false after that.
        if (failed) {
            if (exitRequested) {
                return false;
            }
            exitRequested = true;
            return true;
        }

        while (paused && !failed) {
            sleep(80);
        }
        if (finished) {
            return false;
        }
        if (failed) {
            if (exitRequested) {
                return false;
            }
            exitRequested = true;
            return true;
        }

        // Keep at least 20 ms between frames.
        long now = System.currentTimeMillis();
        if (lastFrameTime != 0L) {
            // If the previous frame was 12 ms ago, wait is 8; a frame more than 20 ms late gets no
            // wait.
            int wait = (int) (20L - (now - lastFrameTime));
            if (wait > 0) {
                sleep(wait);
            }
        }

        while (paused && !failed) {
            sleep(80);
        }
        if (finished) {
            return false;
        }
        if (failed) {
            if (exitRequested) {
                return false;
            }
            exitRequested = true;
            return true;
        }

        now = System.currentTimeMillis();
        int value = (int) (now - startTime);
        // Guards against the clock stepping back before startTime.
        if (value < 0) {
            value = 0;
        }

        // The first call at or past LIFE returns exactly LIFE so the fully wiped last frame is
        // shown; the next call returns false.
        if (value >= LIFE) {
            if (timeCapped) {
                return false;
            }
            value = LIFE;
            timeCapped = true;
        }

        elapsed = value;
        lastFrameTime = now;
        return true;
    }

    /**
     * Holding the class lock keeps release from clearing buffers mid-draw; the result is false
     * only once finished, so the caller can tell the animation has ended.
     */
    public static boolean drawFrame(Canvas canvas, Graphics graphics) {
        synchronized (IntroAnimation.class) {
            if (finished) {
                return false;
            }
            // Missing arguments are recorded as a failure instead of throwing.
            if (canvas == null || graphics == null) {
                failed = true;
                return true;
            }
            if (failed) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                return true;
            }
            try {
                drawScene(canvas, graphics, elapsed);
            } catch (Exception e) {
                // The error is recorded rather than thrown, so the next nextFrame call grants the
                // black frame and ends.
                failed = true;
            }
            return true;
        }
    }

    /**
     * Runs under the class lock, so it never interleaves with drawFrame.
     */
    public static void release() {
        synchronized (IntroAnimation.class) {
            spriteSheet = null;
            fadeBuffer = null;
            spritePixels = null;
            spriteAlphaPixels = null;
            sinTable = null;
            paused = false;
            failed = false;
            exitRequested = false;
            finished = true;
        }
    }

    /**
     * Ignored once finished; otherwise the loop ends after one black frame.
     */
    public static void markFailed() {
        if (!finished) {
            failed = true;
        }
    }

    /**
     * Returns whether there was a running animation to stop.
     */
    public static boolean cancel() {
        if (finished) {
            return false;
        }
        markFailed();
        return true;
    }

    public static boolean isRunning() {
        return !finished;
    }

    /**
     * Same result as isRunning.
     */
    public static boolean isActive() {
        return !finished;
    }

    public static boolean resume() {
        if (finished) {
            return false;
        }
        if (paused) {
            // If paused at 3000 ms elapsed and resumed 500 ms later, startTime moves 500 ms
            // forward, so elapsed continues near 3000.
            startTime += System.currentTimeMillis() - pauseStart;
            paused = false;
        }
        return true;
    }

    public static boolean pause() {
        if (finished) {
            return false;
        }
        // Repeated calls keep the first pause time, so the whole pause is later subtracted.
        if (!paused) {
            pauseStart = System.currentTimeMillis();
            paused = true;
        }
        return true;
    }

    /**
     * An interrupt ends the wait early and is otherwise ignored.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Start is inclusive and end exclusive; layer 2, for example, is visible from 1510 through
     * 2509.
     */
    private static boolean isInWindow(int index, int time) {
        return time >= sceneTimes[index * 3 + 1] && time < sceneTimes[index * 3 + 2];
    }

    private static void drawScene(Canvas canvas, Graphics graphics, int time) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // On a 240 by 320 canvas the origin is 0,0; on 320 by 320 it is 40,0. The whole canvas is
        // cleared first so the margins stay black.
        int originX = (canvasWidth - 240) / 2;
        int originY = (canvasHeight - 320) / 2;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);

        graphics.translate(originX, originY);
        try {
            graphics.setClip(0, 0, 240, 320);
            // From the stripe start at 6000 on, the other layers are drawn frozen at 5999, which
            // keeps layers 0 and 1 inside their windows.
            int layerTime = time >= sceneTimes[10] ? sceneTimes[10] - 1 : time;
            for (int i = 0; i < 4; i++) {
                int layer = sceneTimes[i * 3];
                if (isInWindow(layer, layerTime)) {
                    drawLayer(layer, graphics, layerTime);
                }
            }
            // Stripes get the uncapped time here, since the capped time never enters their window.
            if (time >= sceneTimes[10]) {
                drawStripes(graphics, time);
            }
        } finally {
            // Translation is undone before restoring the clip, because setClip works in the
            // current translated coordinates and the saved clip was read before translating.
            graphics.translate(-originX, -originY);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void drawLayer(int layer, Graphics graphics, int time) {
        switch (layer) {
            case 0:
                drawBackground(graphics, time);
                break;
            case 1:
                drawSprites(graphics, time);
                break;
            case 2:
                drawFlash(graphics, time);
                break;
            case 3:
                drawStripes(graphics, time);
                break;
            default:
                break;
        }
    }

    /**
     * Draws two trails of 23 dots wandering over the stage; each later dot samples the path 20 ms
     * further back, and the second trail runs 3500 ms ahead, mirrored about x = 120.
     */
    private static void drawBackground(Graphics graphics, int time) {
        if (time >= 6890) {
            return;
        }

        int outerRadius = 200;
        int maxRadius = outerRadius + 100;
        int alpha = 256;
        if (time < 160) {
            // Fades in over the first 160 ms: at time 80 alpha is 128.
            alpha = time * 256 / 160;
        }
        int fadeOut = 6890 - time;
        if (fadeOut < 220) {
            int alpha2 = fadeOut * 256 / 220;
            if (alpha2 < alpha) {
                alpha = alpha2;
            }
        }
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 256) {
            alpha = 256;
        }

        // Maps time 0 to 800 and time 6890 to 8000.
        long shiftedTime = 800L + (long) time * 7200L / 6890L;

        for (int band = 0; band < 2; band++) {
            int offset = 0;
            for (int ring = 0; ring < 23; ring++) {
                int angle = (int) ((shiftedTime - offset + (long) band * 3500L) / 20L);
                offset += 20;

                int a1 = mod(angle * 2, 360);
                int a2 = mod(angle * 4, 360);
                int a3 = mod(angle * 5, 360);
                // sinTable entries peak near 360, so sinTable[a] * 100 / 360 spans about plus or
                // minus 100; nx and ny stay within about 150 either way and radius within about
                // 100 to 300.
                int nx = sinTable[a2] * 100 / 360 + sinTable[a1] * 100 / 2 / 360;
                int ny = sinTable[a3] * 100 / 360 + sinTable[a2] * 100 / 2 / 360;
                int radius = sinTable[a1] * 100 / 360 + outerRadius;
                // Each later dot is 0.3 percent larger, from scale 10000 at ring 0 to 10660 at
                // ring 22.
                int scale = 10000 + ring * 30;
                int size = scale * radius / 10000;
                int x = 120 + (scale * (nx * size / maxRadius) / 10000);
                int y = 160 + (scale * (ny * size / maxRadius) / 10000);
                // Bigger dots are darker: size 300 gives 0 and size 150 gives 85.
                int brightness = 170 - (170 * size / maxRadius);
                if (brightness < 0) {
                    brightness = 0;
                }
                if (brightness > 100) {
                    brightness = 100;
                }

                int red;
                int green;
                int blue;
                // As brightness goes from 0 to 100, the first trail goes from black to (205, 246,
                // 255) and the second from (188, 218, 230) to that same colour.
                if (band == 0) {
                    red = brightness * 205 / 100;
                    green = brightness * 246 / 100;
                    blue = brightness * 255 / 100;
                } else {
                    red = 188 + 17 * brightness / 100;
                    green = 218 + 28 * brightness / 100;
                    blue = 230 + 25 * brightness / 100;
                }

                red = clamp(red * alpha / 256);
                green = clamp(green * alpha / 256);
                blue = clamp(blue * alpha / 256);

                int halfSize = size / 10 / 2;
                int drawX = x - halfSize;
                int drawY = y - halfSize;
                // The dot diameter shrinks along the trail: ring 0 divides size by 8, rings 21 and
                // 22 by 15, with at least one pixel kept.
                int arcSize = size / (8 + ring / 3);
                if (arcSize < 1) {
                    arcSize = 1;
                }

                if (band == 1) {
                    drawX = 240 - drawX;
                }

                graphics.setColor(red, green, blue);
                graphics.fillArc(drawX, drawY, arcSize, arcSize, 0, 360);
            }
        }
    }

    /**
     * Example for group 0 halfway through its 830 ms phase: progress 5000 eases to 8750, and the
     * remaining 1250 scales driftX -118 to -15 after rounding, so x is 13 - 15 = -2.
     */
    private static void drawSprites(Graphics graphics, int time) {
        if (spriteSheet == null) {
            return;
        }

        for (int sprite = 0; sprite < 9; sprite++) {
            if (time < phaseStarts[sprite]) {
                continue;
            }

            short duration = phaseDurations[sprite];
            if (duration < 1) {
                duration = 1;
            }

            int elapsedPhase = time - phaseStarts[sprite];
            int progress;
            if (elapsedPhase >= duration) {
                progress = 10000;
            } else if (elapsedPhase <= 0) {
                progress = 0;
            } else {
                progress = elapsedPhase * 10000 / duration;
            }

            int eased = easeOut(progress);
            int remaining = 10000 - eased;
            int x = baseX[sprite] + divRound(driftX[sprite] * remaining, 10000);
            int y = baseY[sprite] + divRound(driftY[sprite] * remaining, 10000);
            // Opacity follows the same eased curve; for groups 7 and 8 at eased 8750 it is 223.
            int alpha = fromAlpha[sprite] + (toAlpha[sprite] - fromAlpha[sprite]) * eased / 10000;

            for (int part = groupOffsets[sprite]; part < groupOffsets[sprite + 1]; part++) {
                int regionOffset = part * 6;
                int regionX = spriteRegions[regionOffset];
                int regionY = spriteRegions[regionOffset + 1];
                int regionWidth = spriteRegions[regionOffset + 2];
                int regionHeight = spriteRegions[regionOffset + 3];
                int destX = x + spriteRegions[regionOffset + 4];
                int destY = y + spriteRegions[regionOffset + 5];

                // Partly transparent parts with a pixel copy go through drawFaded and are skipped
                // at alpha 0; opaque parts and parts without a copy are drawn straight from the
                // sheet.
                if (alpha < 255 && spritePixels[part] != null) {
                    if (alpha > 0) {
                        drawFaded(graphics, part, regionWidth, regionHeight, destX, destY, alpha);
                    }
                } else {
                    graphics.drawRegion(spriteSheet, regionX, regionY, regionWidth, regionHeight,
                            Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Scales each pixel's own alpha by alpha / 255 while keeping its colour, so a pixel with alpha
     * 255 at alpha 128 becomes 128; the scan length equals width, so the array is read as the
     * region's rows.
     */
    private static void drawFaded(Graphics graphics, int index, int width, int height, int x, int y, int alpha) {
        int[] source = spritePixels[index];
        int[] scaled = spriteAlphaPixels[index];
        for (int i = 0; i < source.length; ++i) {
            int color = source[i];
            int value = (((color >>> 24) & 0xFF) * alpha) / 255;
            scaled[i] = (value << 24) | (color & 0xFFFFFF);
        }
        graphics.drawRGB(scaled, 0, width, x, y, width, height, true);
    }

    /**
     * Decodes the sheet, then copies each fading part's pixels using the record's source x, y,
     * width and height; a missing resource or any exception leaves the sheet null and failed set,
     * and the stream is closed on every path.
     */
    private static void loadResources() {
        InputStream stream = null;
        try {
            stream = IntroAnimation.class.getResourceAsStream("/40");
            if (stream == null) {
                spriteSheet = null;
                failed = true;
                return;
            }

            spriteSheet = Image.createImage(stream);
            // Only sprites whose alpha changes need their pixels for fading.
            for (int sprite = 0; sprite < 9; sprite++) {
                if (fromAlpha[sprite] == toAlpha[sprite]) {
                    continue;
                }
                for (int part = groupOffsets[sprite]; part < groupOffsets[sprite + 1]; part++) {
                    int regionOffset = part * 6;
                    int width = spriteRegions[regionOffset + 2];
                    int height = spriteRegions[regionOffset + 3];
                    spritePixels[part] = new int[width * height];
                    spriteAlphaPixels[part] = new int[width * height];
                    spriteSheet.getRGB(spritePixels[part], 0, width,
                            spriteRegions[regionOffset], spriteRegions[regionOffset + 1],
                            width, height);
                }
            }
        } catch (Exception e) {
            spriteSheet = null;
            failed = true;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void drawFlash(Graphics graphics, int time) {
        // Alpha rises to 245 over 300 ms after layer 2 starts, then falls to 0 over 700 ms; at
        // local time 650 it is 122.
        int localTime = time - sceneTimes[7];
        if (localTime < 0 || localTime > 1000) {
            return;
        }

        int alpha;
        if (localTime < 300) {
            alpha = 245 * localTime / 300;
        } else {
            alpha = 245 * (1000 - localTime) / 700;
        }
        if (alpha <= 0) {
            return;
        }
        if (alpha > 255) {
            alpha = 255;
        }

        int color = (alpha << 24) | 0xFFFFFF;
        for (int i = 0; i < fadeBuffer.length; ++i) {
            fadeBuffer[i] = color;
        }

        // The buffer holds only 16 rows, so it is blitted 20 times to cover the 320 rows, with the
        // last strip clipped to what is left.
        for (int y = 0; y < 320; y += 16) {
            int height = 320 - y;
            if (height > 16) {
                height = 16;
            }
            graphics.drawRGB(fadeBuffer, 0, 240, 0, y, 240, height, true);
        }
    }

    private static void drawStripes(Graphics graphics, int time) {
        // One more set of bars appears every 125 ms from 6000: one set at 6000, three at 6250, all
        // eight from 6875 on.
        int stripeCount = (time - sceneTimes[10]) / 125 + 1;
        if (stripeCount > 8) {
            stripeCount = 8;
        }
        if (stripeCount <= 0) {
            return;
        }

        graphics.setColor(0, 0, 0);
        for (int i = 0; i < stripeCount; ++i) {
            int y = stripeOrder(i) * 8;
            // Each set is an 8-pixel bar repeated every 64 rows, so eight sets at offsets 0 to 56
            // cover the stage completely.
            for (; y < 320; y += 64) {
                graphics.fillRect(0, y, 240, 8);
            }
        }
    }

    /**
     * Orders the offsets 0, 4, 2, 6, 1, 5, 3, 7 so new bars fill gaps spread evenly rather than
     * top to bottom; any index above 6 maps to 7.
     */
    private static int stripeOrder(int index) {
        switch (index) {
            case 0: return 0;
            case 1: return 4;
            case 2: return 2;
            case 3: return 6;
            case 4: return 1;
            case 5: return 5;
            case 6: return 3;
            default: return 7;
        }
    }

    // Integer rotation approximating a sine wave over 360 steps.
    private static void buildSinTable() {
        // Each step turns the (cos, sin) pair by about 1/57 radian, close to one degree, updating
        // cos before sin so the amplitude holds; sin peaks near 20520, so the stored sin / 57
        // peaks near 360.
        int cos = 20520;
        int sin = 0;
        for (int i = 0; i < 360; ++i) {
            int value = sin / 57;
            cos -= value;
            sin += cos / 57;
            sinTable[i] = (short) value;
        }
    }

    /**
     * Cubic ease-out on a 0 to 10000 scale, so progress 5000 gives 8750; long arithmetic is needed
     * because the cube reaches 10^12.
     */
    private static int easeOut(int progress) {
        int inv = 10000 - progress;
        return 10000 - (int) ((long) inv * inv * inv / 100000000L);
    }

    /**
     * Rounds to the nearest integer for a positive divisor, with halves toward positive infinity:
     * 15 / 10 gives 2, -15 / 10 gives -1, -147500 / 10000 gives -15.
     */
    private static int divRound(int value, int divisor) {
        if (value >= 0) {
            return (value + divisor / 2) / divisor;
        }
        return -((-value + divisor / 2 - 1) / divisor);
    }

    /**
     * Remainder that is never negative for a positive divisor: -30 mod 360 gives 330.
     */
    private static int mod(int value, int divisor) {
        int result = value % divisor;
        return result < 0 ? result + divisor : result;
    }

    /**
     * Limits a colour channel to 0 through 255.
     */
    private static int clamp(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 255) {
            return 255;
        }
        return value;
    }
}
