import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {

    private int[] palette = new int[4];
    private int fontId;
    private int ascent;
    private int descent;
    public int spaceWidth;
    private int[] codepoints;
    private byte[] baselineOffsets;
    private int[] dataOffsets;
    private short[] glyphWidths;
    private short[] glyphHeights;
    private byte[] bitmapPool;
    private char[] hashTable;
    private int hashMask;

    private static int[] pixelBuffer;

    private static BitmapFont[] fonts;
    private static boolean loaded;

    private static final byte[] charClass = new byte[128];
    private static final char[] fullwidthChars;
    private static final byte[] fullwidthClass;
    private static final int fullwidthMask;

    private BitmapFont(InputStream stream) throws IOException {
        this.fontId = readUnsignedShort(stream);
        int count = readUnsignedShort(stream);
        this.ascent = readUnsignedByte(stream);
        this.descent = readUnsignedByte(stream);
        this.spaceWidth = readUnsignedByte(stream);
        this.codepoints = new int[count];
        this.baselineOffsets = new byte[count];
        this.dataOffsets = new int[count];
        this.glyphWidths = new short[count];
        this.glyphHeights = new short[count];
        int i = 0;
        while (i < count) {
            this.codepoints[i] = readUnsignedShort(stream);
            this.baselineOffsets[i] = (byte)readUnsignedByte(stream);
            this.dataOffsets[i] = readInt(stream);
            this.glyphWidths[i] = (short)readUnsignedShort(stream);
            this.glyphHeights[i] = (short)readUnsignedShort(stream);
            i++;
        }
        // Open-addressing table mapping codepoints to glyph index + 1
        i = 16;
        while (i < count * 2) {
            i <<= 1;
        }
        this.hashMask = i - 1;
        this.hashTable = new char[i];
        i = 0;
        while (i < count) {
            int h = this.codepoints[i] * 40503 & this.hashMask;
            while (this.hashTable[h] != '\u0000') {
                h = h + 1 & this.hashMask;
            }
            this.hashTable[h] = (char)(i + 1);
            i++;
        }
        int poolSize = readInt(stream);
        this.bitmapPool = new byte[poolSize];
        i = 0;
        while (i < poolSize) {
            int n = stream.read(this.bitmapPool, i, poolSize - i);
            if (n < 0) {
                throw new RuntimeException("Unexpected end of stream while reading bitmap pool");
            }
            i += n;
        }
        this.setTransparentColor(0);
        this.setBorderColor(0xFF000000);
        this.setTextColor(0xFFFFFFFF);
    }

    public void setTransparentColor(int color) {
        this.palette[0] = color;
    }

    public void setTextColor(int color) {
        this.palette[2] = color;
    }

    public void setBorderColor(int color) {
        this.palette[1] = color;
    }

    public static BitmapFont findFont(int fontId) {
        BitmapFont.loadFontFile();
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i].fontId == fontId) {
                return fonts[i];
            }
        }
        return null;
    }

    public int indexOfCodepoint(int codepoint) {
        int h = codepoint * 40503 & this.hashMask;
        int limit = this.hashMask + 1;
        int probe = 0;
        while (probe < limit) {
            char v = this.hashTable[h];
            if (v == '\u0000') {
                return -1;
            }
            int idx = v - 1;
            if (this.codepoints[idx] == codepoint) {
                return idx;
            }
            h = h + 1 & this.hashMask;
            ++probe;
        }
        return -1;
    }

    public int getGlyphWidth(int index) {
        if (index < 0) {
            return this.spaceWidth;
        }
        return this.glyphWidths[index] & 0xFFFF;
    }

    public int drawGlyph(Graphics g, int index, int x, int y) {
        if (index < 0) {
            return this.spaceWidth;
        }
        int w = this.glyphWidths[index] & 0xFFFF;
        int h = this.glyphHeights[index] & 0xFFFF;
        byte offset = this.baselineOffsets[index];
        int dataOffset = this.dataOffsets[index];
        y -= offset;
        int[] pixels = BitmapFont.pixelBuffer;
        byte[] bitmap = this.bitmapPool;
        int[] pal = this.palette;
        // Glyphs are packed as 2-bit palette indices, four pixels per byte
        int totalPixels = w * h;
        int byteCount = (totalPixels + 3) >> 2;
        int outIdx = 0;
        int dataIdx = dataOffset;
        int i = 0;
        while (i < byteCount) {
            int packed = bitmap[dataIdx++] & 0xFF;
            pixels[outIdx++] = pal[packed & 3];
            pixels[outIdx++] = pal[packed >> 2 & 3];
            pixels[outIdx++] = pal[packed >> 4 & 3];
            pixels[outIdx++] = pal[packed >> 6 & 3];
            i++;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
        return w;
    }

    public int getAscent() {
        return this.ascent;
    }

    public int getDescent() {
        return this.descent;
    }

    private static void loadFontFile() {
        if (loaded) {
            return;
        }
        String path = "/font.bin";
        InputStream stream = null;
        try {
            stream = path.getClass().getResourceAsStream(path);
            if (stream == null) {
                throw new RuntimeException(new StringBuffer().append("Font resource not found: ").append(path).toString());
            }
            int FILE_MAGIC = 191;
            int magic = readUnsignedByte(stream);
            if (magic != FILE_MAGIC) {
                throw new RuntimeException(new StringBuffer().append("Invalid font file magic value: ").append(magic).toString());
            }
            int fontCount = readUnsignedShort(stream);
            int maxGlyphPixels = readUnsignedShort(stream);
            pixelBuffer = new int[(maxGlyphPixels + 3) & -4];
            fonts = new BitmapFont[fontCount];
            for (int i = 0; i < fontCount; i++) {
                fonts[i] = new BitmapFont(stream);
            }
            loaded = true;
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer().append("I/O error while loading fonts: ").append(e.toString()).toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) { }
            }
        }
    }

    private static int readUnsignedByte(InputStream stream) throws IOException {
        int b = stream.read();
        if (b < 0) {
            throw new RuntimeException("Unexpected end of stream");
        }
        return b;
    }

    private static int readUnsignedShort(InputStream stream) throws IOException {
        int lo = readUnsignedByte(stream);
        int hi = readUnsignedByte(stream);
        return (hi & 0xFF) << 8 | lo & 0xFF;
    }

    private static int readInt(InputStream stream) throws IOException {
        int b0 = readUnsignedByte(stream);
        int b1 = readUnsignedByte(stream);
        int b2 = readUnsignedByte(stream);
        int b3 = readUnsignedByte(stream);
        return (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | b0 & 0xFF;
    }

    private static int charWidthClass(char ch) {
        if (ch < '\u0080') {
            return charClass[ch];
        }
        if (ch >= '\u3400' && ch <= '\u9fff') {
            return 1;
        }
        int idx = ch * 40503 & fullwidthMask;
        int probe = 0;
        while (probe <= fullwidthMask) {
            if (fullwidthClass[idx] == 0) {
                return 1;
            }
            if (fullwidthChars[idx] == ch) {
                return fullwidthClass[idx];
            }
            idx = idx + 1 & fullwidthMask;
            ++probe;
        }
        return 1;
    }

    static {
        char ch;
        int i;
        String symbols = "\uff0c\u3002\uff01\uff1f\uff1b\uff1a\u3001\uff08\uff09\u300a\u300b\u3010\u3011\u300c\u300d\u300e\u300f\u2026\u2014\u00b7,.!?;:'\"()[]{}<>\u201c\u201d\u3000";
        final int CLASS_NORMAL = 1;
        final int CLASS_SYMBOL = 2;
        final int CLASS_LATIN = 4;
        for (ch = 0; ch < '\u0080'; ch++) {
            charClass[ch] = CLASS_NORMAL;
        }
        charClass[' '] = CLASS_SYMBOL;
        charClass['\t'] = CLASS_SYMBOL;
        charClass['\n'] = CLASS_SYMBOL;
        charClass['\r'] = CLASS_SYMBOL;
        int nonAscii = 0;
        for (i = 0; i < symbols.length(); i++) {
            ch = symbols.charAt(i);
            if (ch < '\u0080') {
                charClass[ch] = CLASS_SYMBOL;
                continue;
            }
            ++nonAscii;
        }
        for (ch = 'a'; ch <= 'z'; ch++) {
            charClass[ch] = CLASS_LATIN;
        }
        for (ch = 'A'; ch <= 'Z'; ch++) {
            charClass[ch] = CLASS_LATIN;
        }
        for (ch = '0'; ch <= '9'; ch++) {
            charClass[ch] = CLASS_LATIN;
        }
        i = 16;
        while (i < nonAscii * 2) {
            i <<= 1;
        }
        fullwidthMask = i - 1;
        fullwidthChars = new char[i];
        fullwidthClass = new byte[i];
        int pos = 0;
        while (pos < symbols.length()) {
            ch = symbols.charAt(pos);
            if (ch >= '\u0080') {
                int h = ch * 40503 & fullwidthMask;
                while (fullwidthClass[h] != 0) {
                    h = h + 1 & fullwidthMask;
                }
                fullwidthChars[h] = ch;
                fullwidthClass[h] = CLASS_SYMBOL;
            }
            ++pos;
        }
    }

    private int marginLeft;
    private int marginRight;

    public void setMargins(int left, int right) {
        this.marginLeft = left;
        this.marginRight = right;
    }

    public final int getMargin(int side) {
        return side == 0 ? this.marginLeft : this.marginRight;
    }

    private int getCharAdvance(char ch) {
        if (ch != ' ' && ch != '\t') {
            return this.getGlyphWidth(this.indexOfCodepoint(ch)) + this.marginRight;
        }
        return this.spaceWidth + this.marginRight;
    }

    private static int skipNewline(String text, int pos) {
        if (text.charAt(pos) == '\r' && pos + 1 < text.length() && text.charAt(pos + 1) == '\n') {
            return pos + 2;
        }
        return pos + 1;
    }

    // Returns the length of a control sequence at pos, or 0 if there is none;
    // "\^" also flips the margin state
    private int skipControlCode(String text, int pos) {
        char ch = text.charAt(pos);
        if (ch == '\\') {
            if (pos + 1 < text.length()) {
                char next = text.charAt(pos + 1);
                if (next == '^') {
                    this.marginLeft = 1 - this.marginLeft;
                    this.marginRight = this.marginRight + (this.marginLeft << 1) - 1;
                }
            }
            return 2;
        }
        if (ch == '\u0001') {
            return 2;
        }
        if (ch == '\u0002') {
            return 2;
        }
        return 0;
    }

    private int skipControls(String text, int pos) {
        int len = text.length();
        while (pos < len) {
            int skip = this.skipControlCode(text, pos);
            if (skip <= 0) break;
            int remaining = len - pos;
            pos += skip > remaining ? remaining : skip;
        }
        return pos;
    }

    private int skipControlsPreservingMargins(String text, int pos) {
        int len = text.length();
        while (pos < len) {
            int savedLeft = this.marginLeft;
            int savedRight = this.marginRight;
            int skip = this.skipControlCode(text, pos);
            this.marginLeft = savedLeft;
            this.marginRight = savedRight;
            if (skip <= 0) break;
            int remaining = len - pos;
            pos += skip > remaining ? remaining : skip;
        }
        return pos;
    }

    private static boolean canBreakBetween(char ch, int curClass, char next, int nextClass) {
        int CLASS_LATIN = 4;
        int CLASS_SYMBOL = 2;
        if (curClass == CLASS_LATIN && nextClass == CLASS_LATIN) {
            return false;
        }
        if (nextClass == CLASS_SYMBOL && next != ' ' && next != '\t') {
            return false;
        }
        if (ch == ' ' || ch == '\t') {
            return false;
        }
        return true;
    }

    private int measureText(String text, int start, int end) {
        int width = 0;
        int pos = start;
        while (true) {
            pos = this.skipControls(text, pos);
            if (pos >= end) break;
            char ch = text.charAt(pos);
            if (ch != '\n' && ch != '\r') {
                width += this.getCharAdvance(ch);
            }
            pos++;
        }
        return width;
    }

    int wrapText(String text, int maxWidth, int[] breaks) {
        if (text == null || breaks == null || breaks.length < 2) {
            return -1;
        }
        int len = text.length();
        int lineStart = breaks[0];
        if (lineStart < 0) lineStart = 0;
        if (lineStart >= len) return -1;
        if (lineStart < len && text.charAt(lineStart) == ' ') lineStart++;
        if (lineStart >= len) return -1;

        int NO_CLASS = -1;
        int lastBreakPos = -1;
        int lastBreakClass = NO_CLASS;
        int forceBreak = 0;
        int lineWidth = 0;
        int savedLeft = this.marginLeft;
        int savedRight = this.marginRight;
        int pos = lineStart;

        while (true) {
            if (pos < len) {
                int skip = this.skipControlCode(text, pos);
                if (skip > 0) {
                    int remaining = len - pos;
                    if (skip > remaining) {
                        skip = remaining;
                    }
                    pos += skip;
                    continue;
                }
            }
            if (pos >= len) {
                break;
            }
            char ch = text.charAt(pos);
            if (ch == '\n' || ch == '\r') {
                forceBreak = 1;
                break;
            }
            int curClass = lastBreakClass >= 0 ? lastBreakClass : charWidthClass(ch);
            lastBreakClass = NO_CLASS;
            int advance = this.getCharAdvance(ch);
            if (lineWidth + advance > maxWidth) {
                break;
            }
            lineWidth += advance;
            int next = this.skipControlsPreservingMargins(text, pos + 1);
            if (next >= len) {
                lastBreakPos = next;
            } else {
                char nextCh = text.charAt(next);
                int nextClass = charWidthClass(nextCh);
                if (canBreakBetween(ch, curClass, nextCh, nextClass)) {
                    lastBreakPos = next;
                }
                lastBreakClass = nextClass;
            }
            pos++;
        }

        if (forceBreak != 0) {
            int lineEnd = skipNewline(text, pos);
            breaks[0] = lineStart;
            breaks[1] = lineEnd;
            return lineWidth;
        }

        int end;
        if (lastBreakPos > lineStart) {
            end = lastBreakPos;
        } else if (pos > lineStart) {
            if (lineWidth == 0) {
                if (pos >= len) {
                    return -1;
                }
                end = this.skipControlsPreservingMargins(text, pos + 1);
            } else {
                end = pos;
            }
        } else {
            end = this.skipControlsPreservingMargins(text, lineStart + 1);
        }

        breaks[0] = lineStart;
        breaks[1] = end;

        if (end == pos) {
            return lineWidth;
        }

        // Line ends before pos: restore margin state and re-measure up to the break
        this.marginLeft = savedLeft;
        this.marginRight = savedRight;
        return this.measureText(text, lineStart, end);
    }
}
