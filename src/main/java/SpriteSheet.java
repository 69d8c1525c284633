import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private static byte[] PNG_SIG;
    private static byte[] CHUNK_IHDR;
    private static byte[] CHUNK_PLTE;
    private static byte[] CHUNK_tRNS;
    private static byte[] CHUNK_IDAT;
    private static byte[] IEND_CHUNK;
    private static byte[] IHDR_INDEXED_TAIL;
    private static byte[] ZLIB_HEADER;
    private static int[] crcTable;
    public static boolean cacheEnabled;
    private static boolean initDone;
    private static int lastWidth;
    private static int lastHeight;
    private int lastFrame = -1;
    private int lastLayer = -1;
    private int lastPalette = -1;
    private static final boolean fastPath;
    private static int[] colorBuffer;
    private boolean hasTransparency = false;
    private static int savedPalette;
    private static int maxLineWidth;
    private static int totalLineHeight;
    private boolean flipped = false;
    private int lineHeight;
    private int lineSpacing;
    private int spaceWidth;
    private int pixelOffset = 0;
    private int ascent;
    private boolean underline = false;
    private boolean bold = false;
    private byte[] rawData = null;
    private int scale = -1;
    private int[] boundsBuf = new int[4];
    private static short[] lineBuffer;
    private static int[] lineRange = new int[2];
    private static int lineStart;
    private static int lineEnd;
    private static int limitIndex;
    private static int highlightStart;
    private static int highlightEnd;
    private static int measuring;
    static int[] pixelScratch;
    private static int[] pixelScratchAlt;
    public int cellCount;
    private short[] cellOriginX;
    private short[] cellOriginY;
    private short[] cellWidth;
    private short[] cellHeight;
    private short[] polyCoords;
    private short[] polyIndex;
    private byte[] entrySlotCounts;
    public short[] layerOffsets;
    private byte[] frameBounds;
    private short[] frameBoundsWide;
    private byte[] clipBounds;
    private short[] clipBoundsWide;
    private short[] frameStarts;
    private byte[] cellIds;
    byte[] cellFlags;
    private short[] offsetX;
    private short[] offsetY;
    private byte[] cellPalettes;
    private byte[] seqCodes;
    public short[] cellStart;
    private byte[] cellIndex;
    private short[] cellIndexWide;
    private byte[] cellRef;
    private short[] cellDx;
    private short[] cellDy;
    byte[] cellFlipBits;
    short[][] paletteMaps;
    private int paletteIndex;
    byte[] pixelData;
    private int[] pixelOffsets;
    private int format;
    private short[][] spareShortGrid;
    private int[][] paletteColors;
    private byte[] pendingData;
    public int paletteCount;
    private int paletteSize;
    private int currentPalette;
    private boolean hasAlpha;
    private boolean hasPartialAlpha;
    private int loadFlags;
    private short compression;
    private int indexMask;
    private int indexShift;
    static int displayWidth;
    private int[][][] cachedImageBuffers;
    private Image[][] imageCache;
    private static int[] transformMap;
    private static int[] flipHorizMap;
    private static int[] flipVertMap;
    private static int[] rotateMap;
    byte[] cellType;
    private byte[] cellAlpha;
    private int[] cellColor;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int[] tmpCoords;
    private static boolean useFastRender;
    static boolean debugFlag;
    static char separatorChar;
    private int lastIndex = -1;
    private BitmapFont font;
    private static int[][] paletteSets;
    private int[] activePalette = null;
    private boolean pendingShift = false;

    public final void loadData(byte[] raw, int off) {
        if (raw != null) {
            try {
                int pos = off + 2;
                format = (raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8) + ((raw[pos++] & 0xFF) << 16)
                        + ((raw[pos++] & 0xFF) << 24);
                cellCount = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                if (cellCount > 0) {
                    if ((format & 0x20) != 0) {
                        cellOriginX = new short[cellCount];
                        cellOriginY = new short[cellCount];
                    }
                    cellWidth = new short[cellCount];
                    cellHeight = new short[cellCount];
                    int polyCount = 0;
                    int polyCoordCount = 0;
                    short[][] polyData = null;
                    cellType = new byte[cellCount];
                    cellColor = new int[cellCount];
                    if ((format & 0x4) != 0) {
                        cellAlpha = new byte[cellCount];
                    }
                    // these flags carry over to the next cell when its type byte is not recognised
                    boolean hasColor = false;
                    boolean hasOrigin = false;
                    boolean hasSize = false;
                    for (int cell = 0; cell < cellCount; cell++) {
                        boolean hasArc = false;
                        boolean hasTriangle = false;
                        boolean hasGradient = false;
                        int kind = raw[pos] & 0xFF;
                        if (kind == 0) {
                            pos++;
                            cellType[cell] = 0;
                            hasColor = false;
                            hasOrigin = true;
                            hasSize = true;
                            if ((format & 0x4) != 0) {
                                cellAlpha[cell] = raw[pos++];
                            }
                        } else if (kind == 0xFF) {
                            pos++;
                            cellType[cell] = 1;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                        } else if (kind == 0xFE) {
                            pos++;
                            cellType[cell] = 2;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                        } else if (kind == 0xFD) {
                            pos++;
                            cellType[cell] = 5;
                            hasColor = false;
                            hasOrigin = false;
                            hasSize = true;
                        } else if (kind == 0xFC) {
                            pos++;
                            cellType[cell] = 3;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                            hasArc = true;
                        } else if (kind == 0xFB) {
                            pos++;
                            cellType[cell] = 4;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                            hasArc = true;
                        } else if (kind == 0xFA) {
                            pos++;
                            cellType[cell] = 6;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = false;
                            hasTriangle = true;
                        } else if (kind == 0xF9) {
                            pos++;
                            cellType[cell] = 7;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = false;
                            hasTriangle = true;
                        } else if (kind == 0xF8) {
                            pos++;
                            cellType[cell] = 8;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                            hasTriangle = false;
                        } else if (kind == 0xF7) {
                            pos++;
                            cellType[cell] = 9;
                            hasColor = true;
                            hasGradient = true;
                            hasOrigin = false;
                            hasSize = true;
                            hasTriangle = false;
                        }
                        if (hasColor) {
                            cellColor[cell] = (raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)
                                    + ((raw[pos++] & 0xFF) << 16) + ((raw[pos++] & 0xFF) << 24);
                        }
                        if (hasGradient) {
                            if (polyData == null) {
                                polyData = new short[cellCount][];
                            }
                            short[] gradient = new short[3];
                            int endColor = (raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)
                                    + ((raw[pos++] & 0xFF) << 16) + ((raw[pos++] & 0xFF) << 24);
                            gradient[0] = (short) endColor;
                            gradient[1] = (short) (endColor >> 16);
                            gradient[2] = raw[pos++];
                            polyData[cell] = gradient;
                            polyCount++;
                            polyCoordCount += 3;
                        }
                        if (hasOrigin && (format & 0x20) != 0) {
                            cellOriginX[cell] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                            cellOriginY[cell] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                        }
                        if (hasSize) {
                            if ((format & 0x10) == 0) {
                                cellWidth[cell] = (short) (raw[pos++] & 0xFF);
                                cellHeight[cell] = (short) (raw[pos++] & 0xFF);
                            } else {
                                cellWidth[cell] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                                cellHeight[cell] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                            }
                        }
                        if (hasArc) {
                            if (polyData == null) {
                                polyData = new short[cellCount][];
                            }
                            polyData[cell] = new short[] { (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)),
                                    (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)) };
                            polyCount++;
                            polyCoordCount += 2;
                        }
                        if (hasTriangle) {
                            if (polyData == null) {
                                polyData = new short[cellCount][];
                            }
                            polyData[cell] = new short[] { (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)),
                                    (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)),
                                    (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)),
                                    (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)) };
                            polyCount++;
                            polyCoordCount += 4;
                        }
                    }
                    if (polyCount > 0) {
                        polyCoords = new short[polyCoordCount];
                        polyIndex = new short[polyCount << 1];
                        int slot = 0;
                        short coord = 0;
                        for (short cell = 0; cell < cellCount; cell++) {
                            int coordCount;
                            if (cellType[cell] == 3 || cellType[cell] == 4) {
                                coordCount = 2;
                            } else if (cellType[cell] == 6 || cellType[cell] == 7) {
                                coordCount = 4;
                            } else if (cellType[cell] == 9) {
                                coordCount = 3;
                            } else {
                                coordCount = -1;
                            }
                            if (coordCount > 0) {
                                polyIndex[slot << 1] = cell;
                                polyIndex[(slot << 1) + 1] = coord;
                                for (int k = 0; k < coordCount; k++) {
                                    polyCoords[coord] = polyData[cell][k];
                                    coord++;
                                }
                                polyData[cell] = null;
                                slot++;
                            }
                        }
                    }
                }
                short layerCellCount = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                if (layerCellCount > 0) {
                    cellIds = new byte[layerCellCount];
                    offsetX = new short[layerCellCount];
                    offsetY = new short[layerCellCount];
                    cellFlags = new byte[layerCellCount];
                    if ((format & 0x4000) != 0) {
                        cellPalettes = new byte[layerCellCount];
                    }
                    for (int k = 0; k < layerCellCount; k++) {
                        cellIds[k] = raw[pos++];
                        if ((format & 0x400) == 0) {
                            offsetX[k] = raw[pos++];
                            offsetY[k] = raw[pos++];
                        } else {
                            offsetX[k] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                            offsetY[k] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                        }
                        if ((format & 0x4000) != 0) {
                            cellPalettes[k] = raw[pos++];
                        }
                        cellFlags[k] = raw[pos++];
                    }
                }
                if ((format & 0x8000) != 0) {
                    short clipCount = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                    if ((format & 0x400) == 0) {
                        clipBounds = new byte[clipCount << 2];
                        System.arraycopy(raw, pos, clipBounds, 0, clipCount << 2);
                        pos += clipCount << 2;
                    } else {
                        clipBoundsWide = new short[clipCount << 2];
                        pos = readShorts(raw, pos, clipBoundsWide, 0, clipCount << 2, false);
                    }
                }
                short entryCount = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                if (entryCount > 0) {
                    entrySlotCounts = new byte[entryCount];
                    layerOffsets = new short[entryCount];
                    if ((format & 0x8000) != 0) {
                        frameStarts = new short[entryCount + 1];
                    }
                    short frameTotal = 0;
                    for (int k = 0; k < entryCount; k++) {
                        entrySlotCounts[k] = raw[pos++];
                        layerOffsets[k] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                        if ((format & 0x8000) != 0) {
                            frameStarts[k] = frameTotal;
                            frameTotal += raw[pos++];
                        }
                    }
                    if ((format & 0x8000) != 0) {
                        frameStarts[frameStarts.length - 1] = frameTotal;
                    }
                    if ((format & 0x1000) == 0) {
                        int boundsLength = entryCount << 2;
                        if ((format & 0x400) == 0) {
                            frameBounds = new byte[boundsLength];
                            for (int k = 0; k < boundsLength; k++) {
                                frameBounds[k] = raw[pos++];
                            }
                        } else {
                            frameBoundsWide = new short[boundsLength];
                            for (int k = 0; k < boundsLength; k++) {
                                frameBoundsWide[k] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                            }
                        }
                    }
                }
                short refCount = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                if (refCount > 0) {
                    if ((format & 0x200000) != 0) {
                        cellIndexWide = new short[refCount];
                    } else {
                        cellIndex = new byte[refCount];
                    }
                    cellRef = new byte[refCount];
                    cellDx = new short[refCount];
                    cellDy = new short[refCount];
                    cellFlipBits = new byte[refCount];
                    for (int k = 0; k < refCount; k++) {
                        if ((format & 0x200000) != 0) {
                            cellIndexWide[k] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                        } else {
                            cellIndex[k] = raw[pos++];
                        }
                        cellRef[k] = raw[pos++];
                        if ((format & 0x40000) == 0) {
                            cellDx[k] = raw[pos++];
                            cellDy[k] = raw[pos++];
                        } else {
                            cellDx[k] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                            cellDy[k] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                        }
                        cellFlipBits[k] = raw[pos++];
                    }
                }
                short seqCount = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                if (seqCount > 0) {
                    seqCodes = new byte[seqCount];
                    cellStart = new short[seqCount];
                    for (int k = 0; k < seqCount; k++) {
                        seqCodes[k] = raw[pos++];
                        cellStart[k] = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                    }
                }
                if (cellCount > 0) {
                    if ((format & 0x1000000) != 0 && pos < raw.length) {
                        short colorFormat = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                        paletteCount = raw[pos++] & 0xFF;
                        paletteSize = raw[pos++] & 0xFF;
                        if (paletteSize == 0) {
                            paletteSize = 256;
                        }
                        if (paletteColors == null) {
                            paletteColors = new int[16][];
                        }
                        for (int palette = 0; palette < paletteCount; palette++) {
                            paletteColors[palette] = new int[paletteSize];
                            if (colorFormat == -30584) {
                                for (int c = 0; c < paletteSize; c++) {
                                    int color = (raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)
                                            + ((raw[pos++] & 0xFF) << 16) + ((raw[pos++] & 0xFF) << 24);
                                    if ((color & ~0xFFFFFF) != 0xFF000000) {
                                        hasAlpha = true;
                                        if ((color & ~0xFFFFFF) != 0) {
                                            hasPartialAlpha = true;
                                        }
                                    }
                                    paletteColors[palette][c] = color;
                                }
                            } else if (colorFormat == 17476) {
                                for (int c = 0; c < paletteSize; c++) {
                                    short color = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                                    if ((color & 0xF000) != 0xF000) {
                                        hasAlpha = true;
                                        if ((color & 0xF000) != 0) {
                                            hasPartialAlpha = true;
                                        }
                                    }
                                    paletteColors[palette][c] = (color & 0xF000) << 16 | (color & 0xF000) << 12
                                            | (color & 0xF00) << 12 | (color & 0xF00) << 8 | (color & 0xF0) << 8
                                            | (color & 0xF0) << 4 | (color & 0xF) << 4 | color & 0xF;
                                }
                            } else if (colorFormat == 21781) {
                                for (int c = 0; c < paletteSize; c++) {
                                    short color = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                                    int alpha = 0xFF000000;
                                    if ((color & 0x8000) != 0x8000) {
                                        alpha = 0;
                                        hasAlpha = true;
                                    }
                                    int argb = alpha | (color & 0x7C00) << 9 | (color & 0x3E0) << 6 | (color & 0x1F) << 3;
                                    if (argb == 0xF800F8) {
                                        argb = 0xFF00FF;
                                    }
                                    paletteColors[palette][c] = argb;
                                }
                            } else if (colorFormat == 25861) {
                                for (int c = 0; c < paletteSize; c++) {
                                    short color = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                                    int alpha = 0xFF000000;
                                    if ((color & 0xFFFF) == 0xF81F) {
                                        alpha = 0;
                                        hasAlpha = true;
                                    }
                                    int argb = alpha | (color & 0xF800) << 8 | (color & 0x7E0) << 5 | (color & 0x1F) << 3;
                                    if (argb == 0xF800F8) {
                                        argb = 0xFF00FF;
                                    }
                                    paletteColors[palette][c] = argb;
                                }
                            }
                        }
                        compression = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                        if (compression == 25840 || compression == -22976) {
                            int remaining = paletteSize - 1;
                            indexMask = 1;
                            indexShift = 0;
                            while (remaining != 0) {
                                remaining >>= 1;
                                indexMask <<= 1;
                                indexShift++;
                            }
                            indexMask--;
                        }
                        if (cellCount > 0) {
                            pixelOffsets = new int[cellCount];
                            int total = 0;
                            int dataStart = pos;
                            for (int cell = 0; cell < cellCount; cell++) {
                                int length;
                                if ((format & 0x80) != 0) {
                                    length = (raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8)
                                            + ((raw[pos++] & 0xFF) << 16) + ((raw[pos++] & 0xFF) << 24);
                                } else {
                                    length = (short) ((raw[pos++] & 0xFF) + ((raw[pos++] & 0xFF) << 8));
                                }
                                pixelOffsets[cell] = total;
                                total += length;
                                pos += length;
                            }
                            int readPos = dataStart;
                            pixelData = new byte[total];
                            for (int cell = 0; cell < cellCount; cell++) {
                                int length;
                                if ((format & 0x80) != 0) {
                                    length = (raw[readPos++] & 0xFF) + ((raw[readPos++] & 0xFF) << 8)
                                            + ((raw[readPos++] & 0xFF) << 16) + ((raw[readPos++] & 0xFF) << 24);
                                } else {
                                    length = (short) ((raw[readPos++] & 0xFF) + ((raw[readPos++] & 0xFF) << 8));
                                }
                                System.arraycopy(raw, readPos, pixelData, pixelOffsets[cell], length);
                                readPos += length;
                            }
                        }
                    }
                    paletteMaps = new short[25][];
                    paletteIndex = -1;
                    if ((format & 0x1000) != 0) {
                        int entries;
                        if ((entries = getEntryCount()) > 0) {
                            int k = 0;
                            if ((format & 0x400) == 0 && (loadFlags & 0x4) == 0) {
                                frameBounds = new byte[entries << 2];
                                for (int entry = 0; entry < entries; entry++) {
                                    getBounds(tmpCoords, entry, 0, 0, 0);
                                    frameBounds[k++] = (byte) tmpCoords[0];
                                    frameBounds[k++] = (byte) tmpCoords[1];
                                    frameBounds[k++] = (byte) (tmpCoords[2] - tmpCoords[0]);
                                    frameBounds[k++] = (byte) (tmpCoords[3] - tmpCoords[1]);
                                }
                                return;
                            }
                            frameBoundsWide = new short[entries << 2];
                            for (int entry = 0; entry < entries; entry++) {
                                getBounds(tmpCoords, entry, 0, 0, 0);
                                frameBoundsWide[k++] = (short) tmpCoords[0];
                                frameBoundsWide[k++] = (short) tmpCoords[1];
                                frameBoundsWide[k++] = (short) (tmpCoords[2] - tmpCoords[0]);
                                frameBoundsWide[k++] = (short) (tmpCoords[3] - tmpCoords[1]);
                            }
                            return;
                        }
                    } else if ((loadFlags & 0x4) != 0) {
                        loadFlags &= ~4;
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    final void reset() {
        pendingData = null;
        spareShortGrid = null;
        paletteColors = null;
        pixelData = null;
        pixelOffsets = null;
    }

    final void setPaletteMap(final int map, final byte[] entries) {
        if (paletteMaps[map] == null) {
            paletteMaps[map] = new short[cellCount];
            for (int i = 0; i < cellCount; ++i) {
                paletteMaps[map][i] = (short) i;
            }
        }
        if (entries != null) {
            int pos = 0;
            while (pos < entries.length) {
                final int from = (entries[pos] & 0xFF) + ((entries[pos + 1] & 0xFF) << 8);
                pos += 2;
                paletteMaps[map][from] = (short) ((entries[pos] & 0xFF) + ((entries[pos + 1] & 0xFF) << 8));
                pos += 2;
            }
        }
    }

    final void setPaletteIndex(final int paletteIndex) {
        this.paletteIndex = paletteIndex;
    }

    public final int getCellRef(final int seq, final int index) {
        return cellRef[cellStart[seq] + index] & 0xFF;
    }

    final int getCellFlipBits(final int seq, final int index) {
        return cellFlipBits[cellStart[seq] + index] & 0xF;
    }

    final int getCellTransform(final int seq, final int index, final int transform) {
        int flags = cellFlipBits[cellStart[seq] + index] & 0xF;
        if ((transform & 0x1) != 0) {
            flags = flipHorizMap[flags & 0x7] | flags & ~7;
        }
        if ((transform & 0x2) != 0) {
            flags = flipVertMap[flags & 0x7] | flags & ~7;
        }
        if ((transform & 0x4) != 0) {
            flags = rotateMap[flags & 0x7] | flags & ~7;
        }
        return flags;
    }

    public final int getSeqCode(final int seq) {
        return seqCodes[seq] & 0xFF;
    }

    final int getEntrySlotCount(final int entry) {
        return entrySlotCounts[entry] & 0xFF;
    }

    final int getCellType(final int cell) {
        return cellType[cell];
    }

    public final int getCellWidth(final int cell) {
        return cellWidth[cell] & 0xFFFF;
    }

    private int getCellHeight(final int cell) {
        return cellHeight[cell] & 0xFFFF;
    }

    final int getCellDx(final int index) {
        return cellDx[index];
    }

    final int getCellDxAt(final int seq, final int index) {
        return cellDx[cellStart[seq] + index];
    }

    final int getCellDy(final int index) {
        return cellDy[index];
    }

    final int getCellDyAt(final int seq, final int index) {
        return cellDy[cellStart[seq] + index];
    }

    final int getFrameW(final int entry) {
        return (format & 0x400) == 0 && (loadFlags & 0x4) == 0 ? frameBounds[(entry << 2) + 2] & 0xFF
                : frameBoundsWide[(entry << 2) + 2] & 0xFFFF;
    }

    final int getFrameH(final int entry) {
        return (format & 0x400) == 0 && (loadFlags & 0x4) == 0 ? frameBounds[(entry << 2) + 3] & 0xFF
                : frameBoundsWide[(entry << 2) + 3] & 0xFFFF;
    }

    final int getFrameX(final int entry) {
        return (format & 0x400) == 0 && (loadFlags & 0x4) == 0 ? frameBounds[entry << 2]
                : frameBoundsWide[entry << 2];
    }

    final int getFrameY(final int entry) {
        return (format & 0x400) == 0 && (loadFlags & 0x4) == 0 ? frameBounds[(entry << 2) + 1]
                : frameBoundsWide[(entry << 2) + 1];
    }

    final int getCellIdAt(final int entry, final int slot) {
        final int index = layerOffsets[entry] + slot;
        final int flags = cellFlags[index] & 0xFF;
        return cellIds[index] & 0xFF | (flags & 0xC0) << 2;
    }

    final int getCellFlagsAt(final int entry, final int slot) {
        return cellFlags[layerOffsets[entry] + slot] & 0xFF;
    }

    final int getOffsetX(final int entry, final int slot) {
        final int index = layerOffsets[entry] + slot;
        return offsetX[index];
    }

    final int getOffsetY(final int entry, final int slot) {
        final int index = layerOffsets[entry] + slot;
        return offsetY[index];
    }

    final int getCellWidthAt(final int entry, final int slot) {
        return getCellWidth(getCellIdAt(entry, slot));
    }

    final int getCellHeightAt(final int entry, final int slot) {
        return getCellHeight(getCellIdAt(entry, slot));
    }

    final int getCellIndex(final int seq, final int index) {
        final int ref = cellStart[seq] + index;
        int cell;
        if ((format & 0x200000) != 0) {
            cell = cellIndexWide[ref];
        } else {
            cell = cellIndex[ref] & 0xFF;
        }
        if ((format & 0x200000) == 0) {
            cell |= (cellFlipBits[ref] & 0xC0) << 2;
        }
        return cell;
    }

    public final void getBounds(final int[] out, final int entry, final int x, final int y, final int transform) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measuring = 1;
        drawCellSimple(null, entry, 0, 0, 0);
        measuring = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    final void measureBounds(final int[] out, final int entry, final int slot, final int x, final int y, final int transform) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measuring = 1;
        drawCellLayerAt(null, entry, slot, x, y, transform);
        measuring = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    final int getCellCount() {
        return cellCount;
    }

    final int getSeqCount() {
        return (seqCodes == null) ? 0 : seqCodes.length;
    }

    final int getEntryCount() {
        return (entrySlotCounts == null) ? 0 : entrySlotCounts.length;
    }

    final int getSize() {
        return getEntryCount();
    }

    private boolean hasPixels(final int cell) {
        return pixelOffsets != null && pixelData != null;
    }

    final int getFrameLength(final int entry) {
        return frameStarts != null ? frameStarts[entry + 1] - frameStarts[entry] : 0;
    }

    final void getFrameBounds(final int entry, final int frame, final int[] out, final int transform) {
        if (frameStarts != null && out != null) {
            final short first = frameStarts[entry];
            final int count = frameStarts[entry + 1] - first;
            if (count > 0 && frame < count) {
                final int index = first + frame << 2;
                if ((format & 0x400) != 0) {
                    if (clipBoundsWide != null) {
                        out[0] = clipBoundsWide[index];
                        out[1] = clipBoundsWide[index + 1];
                        out[2] = clipBoundsWide[index + 2] & 0xFFFF;
                        out[3] = clipBoundsWide[index + 3] & 0xFFFF;
                    }
                } else if (clipBounds != null) {
                    out[0] = clipBounds[index];
                    out[1] = clipBounds[index + 1];
                    out[2] = clipBounds[index + 2] & 0xFF;
                    out[3] = clipBounds[index + 3] & 0xFF;
                }
                if ((transform & 0x1) != 0) {
                    out[0] = -out[0] - out[2];
                }
                if ((transform & 0x2) != 0) {
                    out[1] = -out[1] - out[3];
                }
            } else {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
                out[3] = 0;
            }
        }
    }

    // Hands out one of two shared pixel buffers, avoiding the one passed in.
    public static int[] getScratchPixels(final int[] inUse) {
        if (inUse != null && inUse == pixelScratch) {
            if (inUse != null && inUse == pixelScratchAlt) {
                return null;
            }
            if (pixelScratchAlt == null) {
                pixelScratchAlt = new int[13140];
            }
            return pixelScratchAlt;
        }
        if (pixelScratch == null) {
            pixelScratch = new int[13140];
        }
        return pixelScratch;
    }

    public final int getPaletteCount() {
        return paletteCount;
    }

    final int getCellColor(final int cell) {
        return cellType != null && cellType[cell] != 0 && cellColor != null ? cellColor[cell] : 0;
    }

    public final void drawCell(final Graphics graphics, final int seq, final int index, final int x, final int y, final int transform) {
        drawCellTransformed(graphics, seq, index, x, y, transform, 0, 0);
    }

    public final void drawCellTransformed(final Graphics graphics, final int seq, final int index, final int x, final int y, final int transform, final int extraValue, final int extraFlags) {
        final int ref = cellStart[seq] + index;
        int entry;
        if ((format & 0x200000) != 0) {
            entry = cellIndexWide[ref];
        } else {
            entry = cellIndex[ref] & 0xFF;
        }
        if ((format & 0x200000) == 0) {
            entry |= (cellFlipBits[ref] & 0xC0) << 2;
        }
        int dx = cellDx[ref];
        int dy = cellDy[ref];
        int flags = cellFlipBits[ref] & 0xF;
        if ((transform & 0x1) != 0) {
            flags = flipHorizMap[flags & 0x7] | flags & ~7;
            dx = -dx;
        }
        if ((transform & 0x2) != 0) {
            flags = flipVertMap[flags & 0x7] | flags & ~7;
            dy = -dy;
        }
        if ((transform & 0x4) != 0) {
            flags = rotateMap[flags & 0x7] | flags & ~7;
            final int swap = dx;
            dx = -dy;
            dy = swap;
        }
        if (GameView.isEffectEnabled(11)) {
            final int percent = GameView.getEffectValue(11, 1);
            dx = percent * dx / 100;
            dy = percent * dy / 100;
        }
        drawCellLayer(graphics, entry, x + dx, y + dy, flags, 0, 0);
    }

    public final void drawCellSimple(final Graphics graphics, final int entry, final int x, final int y, final int transform) {
        drawCellLayer(graphics, entry, x, y, transform, 0, 0);
    }

    public final void drawCellVariant(final Graphics graphics, final int entry, int x, int y, final int transform, final int extraValue, final int extraFlags, final int anchor) {
        if ((format & 0x400) == 0 && (loadFlags & 0x4) == 0) {
            tmpCoords[0] = frameBounds[192];
            tmpCoords[1] = frameBounds[193];
            tmpCoords[2] = (frameBounds[194] & 0xFF) + tmpCoords[0];
            tmpCoords[3] = (frameBounds[195] & 0xFF) + tmpCoords[1];
        } else {
            tmpCoords[0] = frameBoundsWide[192];
            tmpCoords[1] = frameBoundsWide[193];
            tmpCoords[2] = (frameBoundsWide[194] & 0xFFFF) + tmpCoords[0];
            tmpCoords[3] = (frameBoundsWide[195] & 0xFFFF) + tmpCoords[1];
        }
        if ((anchor & Graphics.LEFT) != 0) {
            x -= tmpCoords[0];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= tmpCoords[0] + (tmpCoords[2] - tmpCoords[0] >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= tmpCoords[2];
        }
        if ((anchor & Graphics.TOP) != 0) {
            y -= tmpCoords[1];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= tmpCoords[1] + (tmpCoords[3] - tmpCoords[1] >> 1);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= tmpCoords[3];
        }
        drawCellLayer(graphics, 48, x, y, 0, extraValue, extraFlags);
    }

    final void drawCellLayer(final Graphics graphics, final int entry, final int x, final int y, final int transform, final int extraValue, final int extraFlags) {
        final int count;
        if ((count = getEntrySlotCount(entry)) > 0) {
            if ((loadFlags & 0x2) != 0) {
                for (int i = 0; i < count; ++i) {
                    final int cellId = getCellIdAt(entry, i);
                    if (cellType[cellId] == 5 && cellId < 32) {}
                }
                return;
            }
            for (int i = 0; i < count; ++i) {
                drawCellSlot(graphics, entry, i, x, y, transform, extraValue, extraFlags);
            }
        }
    }

    final void drawCellLayerAt(final Graphics graphics, final int entry, final int slot, final int x, final int y, final int transform) {
        drawCellSlot(graphics, entry, slot, x, y, transform, 0, 0);
    }

    private void drawCellSlot(final Graphics graphics, final int entry, final int slot, final int x, final int y, final int transform, final int extraValue, final int extraFlags) {
        final int index = layerOffsets[entry] + slot;
        int flags = cellFlags[index] & 0xFF;
        int cell = cellIds[index] & 0xFF | (flags & 0xC0) << 2;
        if ((format & 0x4000) != 0) {
            currentPalette = cellPalettes[index] & 0xFF;
        }
        final int originalCell = cell;
        if ((flags & 0x10) == 0 && paletteIndex >= 0) {
            cell = paletteMaps[paletteIndex][cell];
        }
        int width = 0;
        int height = 0;
        if ((flags & 0x10) == 0) {
            width = getCellWidth(cell);
            height = getCellHeight(cell);
        }
        int dx = offsetX[index];
        int dy = offsetY[index];
        if ((flags & 0x4) != 0) {
            final int swap = width;
            width = height;
            height = swap;
        }
        if ((transform & 0x1) != 0) {
            flags = flipHorizMap[flags & 0x7] | flags & ~7;
            dx = -dx - width;
        }
        if ((transform & 0x2) != 0) {
            flags = flipVertMap[flags & 0x7] | flags & ~7;
            dy = -dy - height;
        }
        if ((transform & 0x4) != 0) {
            flags = rotateMap[flags & 0x7] | flags & ~7;
            final int swap = dx;
            dx = -dy - height;
            dy = swap;
        }
        if (GameView.isEffectEnabled(11)) {
            final int percent = GameView.getEffectValue(11, 1);
            dx = percent * dx / 100;
            dy = percent * dy / 100;
        }
        final int drawX = x + dx;
        final int drawY = y + dy;
        if ((flags & 0x10) != 0) {
            drawCellLayer(graphics, cell, drawX, drawY, flags & 0xF, extraValue, extraFlags);
        } else {
            drawCellAligned(graphics, originalCell, drawX, drawY, flags & 0xF);
        }
    }

    public final void cacheImages(final int palette, int first, int last, final int unused) {
        ensureImageSlot(palette);
        if (cellCount != 0) {
            if (last == -1) {
                last = cellCount - 1;
            }
            if ((format & 0x1000008) != 0) {
                final int previousPalette = currentPalette;
                currentPalette = palette;
                for (; first <= last; first++) {
                    if (cellType[first] == 0) {
                        final int width = getCellWidth(first);
                        final int height = getCellHeight(first);
                        final int[] pixels;
                        if (width > 0 && height > 0 && (pixels = getCellPixels(first)) != null) {
                            final int count = width * height;
                            boolean translucent = false;
                            for (int i = 0; i < count; i++) {
                                if ((pixels[i] & ~0xFFFFFF) != 0xFF000000) {
                                    translucent = true;
                                    break;
                                }
                            }
                            imageCache[palette][first] = GameView.createImage(pixels, width, height, translucent);
                        }
                    }
                }
                currentPalette = previousPalette;
            }
        }
    }

    private void cacheLayerImages(final int palette, final int entry, final int mapIndex) {
        final int count = getEntrySlotCount(entry);
        for (int i = 0; i < count; ++i) {
            int cellId = getCellIdAt(entry, i);
            if ((getCellFlagsAt(entry, i) & 0x10) != 0) {
                cacheLayerImages(palette, cellId, mapIndex);
            } else {
                if (mapIndex >= 0) {
                    cellId = paletteMaps[mapIndex][cellId];
                }
                int cellPalette = palette;
                if ((format & 0x4000) != 0) {
                    cellPalette = cellPalettes[layerOffsets[entry] + i];
                }
                final Image cached = imageCache != null && cellPalette >= 0 && cellPalette < imageCache.length
                        && imageCache[cellPalette] != null && cellId >= 0 && cellId < imageCache[cellPalette].length
                        ? imageCache[cellPalette][cellId] : null;
                if (cached == null) {
                    cacheImages(cellPalette, cellId, cellId, -1);
                }
            }
        }
    }

    final void cacheFrame(final int first, final int last, final int unused, final int mapIndex) {
        final int count = getEntryCount();
        for (int i = 0; i < count; ++i) {
            cacheLayerImages(0, i, mapIndex);
        }
    }

    private void ensureImageSlot(final int palette) {
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[palette] == null) {
            imageCache[palette] = new Image[cellCount];
        }
    }

    final void clearImageCache() {
        if (imageCache != null) {
            for (int i = 0; i < imageCache.length; ++i) {
                imageCache[i] = null;
            }
            imageCache = null;
        }
    }

    private int findPolyIndex(final int cell) {
        if (polyIndex == null) {
            return -1;
        }
        for (int i = 0; i < polyIndex.length; i += 2) {
            if (polyIndex[i] == cell) {
                return polyIndex[i + 1];
            }
        }
        return -1;
    }

    public final void drawCellAligned(final Graphics graphics, int cell, int x, int y, int transform) {
        final int originX = x;
        final int originY = y;
        if (paletteIndex >= 0) {
            cell = paletteMaps[paletteIndex][cell];
        }
        int width = getCellWidth(cell);
        int height = getCellHeight(cell);
        int srcWidth = width;
        int srcHeight = height;
        if ((transform & 0x4) != 0) {
            final int swap = width;
            width = height;
            height = swap;
        }
        if (cellType[cell] != 0 && graphics != null) {
            graphics.setColor(cellColor[cell]);
            if (GameView.isEffectEnabled(11)) {
                final int percent = GameView.getEffectValue(11, 1);
                width = width * percent / 100;
                height = height * percent / 100;
            }
            switch (cellType[cell]) {
                case 1:
                    width--;
                    height--;
                    if (GameView.isEffectEnabled(10)) {
                        final int alpha = GameView.getEffectValue(10, 1);
                        GameView.drawRectBlended(graphics, x, y, width, height, cellColor[cell] & 0xFFFFFF | alpha << 24);
                        return;
                    }
                    GameView.drawRect(x, y, width, height);
                    return;
                case 2:
                    if ((cellColor[cell] & ~0xFFFFFF) != 0xFF000000 && (cellColor[cell] & ~0xFFFFFF) != 0) {
                        GameView.setBlendColor(cellColor[cell]);
                        GameView.fillRectBlended(graphics, x, y, width, height);
                        return;
                    }
                    if (GameView.isEffectEnabled(10)) {
                        final int alpha = GameView.getEffectValue(10, 1);
                        GameView.setBlendColor(cellColor[cell] & 0xFFFFFF | alpha << 24);
                        GameView.fillRectBlended(graphics, x, y, width, height);
                        return;
                    }
                    GameView.fillRect(graphics, x, y, width, height);
                    return;
                case 3:
                case 4: {
                    final int poly;
                    if ((poly = findPolyIndex(cell)) != -1) {
                        int startAngle = polyCoords[poly];
                        int arcAngle = polyCoords[poly + 1];
                        if ((transform & 0x1) != 0) {
                            startAngle = 90 - startAngle;
                        }
                        if ((transform & 0x2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((transform & 0x4) != 0) {
                            startAngle -= 90;
                        }
                        if (cellType[cell] == 3) {
                            GameView.drawArc(x, y, width, height, startAngle, arcAngle);
                            return;
                        }
                        GameView.fillArc(x, y, width, height, startAngle, arcAngle);
                        return;
                    }
                    break;
                }
                case 6:
                case 7: {
                    final int poly;
                    if ((poly = findPolyIndex(cell)) != -1) {
                        int dx1 = polyCoords[poly];
                        int dy1 = polyCoords[poly + 1];
                        int dx2 = polyCoords[poly + 2];
                        int dy2 = polyCoords[poly + 3];
                        if ((transform & 0x1) != 0) {
                            dx1 = -dx1;
                            dx2 = -dx2;
                            x += GameView.abs(dx1) > GameView.abs(dx2) ? GameView.abs(dx1) : GameView.abs(dx2);
                        }
                        if ((transform & 0x2) != 0) {
                            dy1 = -dy1;
                            dy2 = -dy2;
                            y += GameView.abs(dy1) > GameView.abs(dy2) ? GameView.abs(dy1) : GameView.abs(dy2);
                        }
                        if ((transform & 0x4) != 0) {
                            final int extent = GameView.abs(dy1) > GameView.abs(dy2) ? GameView.abs(dy1) : GameView.abs(dy2);
                            final int shiftY = y - originY;
                            y = originY + (x - originX);
                            x = originX - shiftY + extent;
                            int swap = dx1;
                            dx1 = -dy1;
                            dy1 = swap;
                            swap = dx2;
                            dx2 = -dy2;
                            dy2 = swap;
                        }
                        if (cellType[cell] == 6) {
                            graphics.drawLine(x, y, x + dx1, y + dy1);
                            graphics.drawLine(x + dx1, y + dy1, x + dx2, y + dy2);
                            graphics.drawLine(x, y, x + dx2, y + dy2);
                            return;
                        }
                        graphics.fillTriangle(x, y, x + dx1, y + dy1, x + dx2, y + dy2);
                        return;
                    }
                    break;
                }
                case 8: {
                    int x1 = x;
                    int x2 = x + width;
                    int y1 = y;
                    int y2 = y + height;
                    if ((transform & 0x1) != 0) {
                        x1 = x2;
                        x2 = originX;
                    }
                    if ((transform & 0x2) != 0) {
                        y1 = y2;
                        y2 = originY;
                    }
                    if ((transform & 0x4) != 0) {
                        final int swap = x1;
                        x1 = x2;
                        x2 = swap;
                    }
                    GameView.drawLine(graphics, x1, y1, x2, y2);
                    return;
                }
                case 9: {
                    final int poly;
                    if ((poly = findPolyIndex(cell)) != -1) {
                        int startColor = cellColor[cell];
                        int endColor = polyCoords[poly] & 0xFFFF | polyCoords[poly + 1] << 16 & ~0xFFFF;
                        final short direction = polyCoords[poly + 2];
                        if ((transform & 0x1) != 0 && direction < 2) {
                            final int swap = startColor;
                            startColor = endColor;
                            endColor = swap;
                        }
                        if ((transform & 0x2) != 0 && direction > 1) {
                            final int swap = startColor;
                            startColor = endColor;
                            endColor = swap;
                        }
                        int side;
                        if (direction == 0) {
                            side = Graphics.LEFT;
                        } else if (direction == 1) {
                            side = Graphics.RIGHT;
                        } else if (direction == 2) {
                            side = Graphics.TOP;
                        } else {
                            side = Graphics.BOTTOM;
                        }
                        if ((transform & 0x4) != 0) {
                            if (side == Graphics.LEFT) {
                                side = Graphics.TOP;
                            } else if (side == Graphics.RIGHT) {
                                side = Graphics.BOTTOM;
                            } else if (side == Graphics.TOP) {
                                side = Graphics.RIGHT;
                            } else if (side == Graphics.BOTTOM) {
                                side = Graphics.LEFT;
                            }
                        }
                        GameView.fillGradient(x, y, width, height, startColor, endColor, side);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (measuring == 1) {
            if (cellType[cell] == 5) {
                x -= width >> 1;
                y -= height >> 1;
            }
            if (x < boundsMinX) {
                boundsMinX = x;
            }
            if (y < boundsMinY) {
                boundsMinY = y;
            }
            if (x + width > boundsMaxX) {
                boundsMaxX = x + width;
            }
            if (y + height > boundsMaxY) {
                boundsMaxY = y + height;
            }
        } else if (width > 0 && height > 0) {
            if (GameView.hasClip(graphics)) {
                final int clipX = GameView.getClipX(graphics);
                final int clipY = GameView.getClipY(graphics);
                final int clipWidth = GameView.getClipWidth(graphics);
                final int clipHeight = GameView.getClipHeight(graphics);
                if (GameView.isEffectEnabled(11)) {
                    final int percent = GameView.getEffectValue(11, 1);
                    final int scaledWidth = width * percent / 100;
                    final int scaledHeight = height * percent / 100;
                    if (originX + scaledWidth < clipX || originY + scaledHeight < clipY || originX >= clipX + clipWidth
                            || originY >= clipY + clipHeight) {
                        return;
                    }
                } else if (originX + width < clipX || originY + height < clipY || originX >= clipX + clipWidth
                        || originY >= clipY + clipHeight) {
                    return;
                }
            }
            int[] pixels = null;
            Image image = null;
            if ((format & 0x1000008) != 0) {
                if (imageCache != null && imageCache[currentPalette] != null) {
                    image = imageCache[currentPalette][cell];
                }
                if (cachedImageBuffers != null && cachedImageBuffers[currentPalette] != null) {
                    pixels = cachedImageBuffers[currentPalette][cell];
                }
                boolean alpha = hasAlpha;
                if (image == null) {
                    int[] source = pixels;
                    if (pixels == null) {
                        source = getCellPixels(cell);
                    }
                    if (source == null) {
                        return;
                    }
                    if (GameView.transformEnabled && GameView.getTransformMode() != 0) {
                        if ((source = GameView.applyViewTransform(graphics, source, x, y, srcWidth, srcHeight, transform, alpha, hasPartialAlpha)) == null) {
                            return;
                        }
                        alpha = GameView.transformedAlpha;
                        transform = 0;
                        srcWidth = GameView.transformedWidth;
                        srcHeight = GameView.transformedHeight;
                    }
                    GameView.drawRgbTransformed(graphics, source, 0, srcWidth, x, y, srcWidth, srcHeight, alpha, alpha, transform);
                    return;
                }
                if (GameView.transformEnabled && GameView.getTransformMode() != 0) {
                    final int[] transformed;
                    if ((transformed = GameView.applyViewTransformImage(graphics, image, x, y, srcWidth, srcHeight, transform, alpha, hasPartialAlpha)) == null) {
                        return;
                    }
                    final boolean transformedAlpha = GameView.transformedAlpha;
                    final int transformedWidth = GameView.transformedWidth;
                    final int transformedHeight = GameView.transformedHeight;
                    GameView.drawRgb(graphics, transformed, 0, transformedWidth, x, y, transformedWidth, transformedHeight, transformedAlpha);
                    return;
                }
                final int imageWidth = getCellWidth(cell);
                final int imageHeight = getCellHeight(cell);
                if (image != null) {
                    if (transformMap[transform & 0x7] == 0) {
                        graphics.drawImage(image, x, y, 0);
                        return;
                    }
                    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, transformMap[transform & 0x7], x, y, 0);
                }
            }
        }
    }

    private int[] getCellPixels(final int cell) {
        if (hasPixels(cell) && decodePixels(pixelData, pixelOffsets[cell], getCellWidth(cell), getCellHeight(cell))) {
            return pixelScratch;
        }
        return null;
    }

    // Expands the indexed pixels of one cell into pixelScratch using the current palette.
    private boolean decodePixels(final byte[] data, int pos, final int width, final int height) {
        int out = 0;
        int total = width * height;
        if (pixelScratch == null) {
            pixelScratch = new int[13140];
        }
        if (paletteColors == null) {
            return false;
        }
        final int[] palette;
        if ((palette = paletteColors[currentPalette]) == null) {
            return false;
        }
        if (compression == 25840) {
            while (out < total) {
                final int value = data[pos++] & 0xFF;
                final int color = palette[value & indexMask];
                int run = value >> indexShift;
                while (run-- >= 0) {
                    pixelScratch[out++] = color;
                }
            }
            return true;
        }
        if (compression == 10225) {
            while (out < total) {
                int value;
                if ((value = data[pos++] & 0xFF) > 127) {
                    final int color = palette[data[pos++] & 0xFF];
                    value -= 128;
                    while (value-- > 0) {
                        pixelScratch[out++] = color;
                    }
                    continue;
                }
                pixelScratch[out++] = palette[value];
            }
            return true;
        }
        if (compression == 22258) {
            pos--;
            out--;
            total--;
            while (out < total) {
                pos++;
                int value;
                if ((value = data[pos]) < 0) {
                    value += 128;
                    do {
                        out++;
                        pos++;
                        pixelScratch[out] = palette[data[pos] & 0xFF];
                    } while (--value > 0);
                    continue;
                }
                pos++;
                final int color = palette[data[pos] & 0xFF];
                do {
                    out++;
                    pixelScratch[out] = color;
                } while (--value > 0);
            }
            return true;
        }
        if (compression == 5632) {
            int bytes = total + ((total & 1) == 0 ? 0 : 2) >> 1;
            while (--bytes >= 0) {
                final byte packed = data[pos++];
                pixelScratch[out++] = palette[packed >> 4 & 0xF];
                pixelScratch[out++] = palette[packed & 0xF];
            }
            return true;
        }
        if (compression == 1024) {
            int bytes = total + ((total & 3) == 0 ? 0 : 4) >> 2;
            while (--bytes >= 0) {
                final byte packed = data[pos++];
                pixelScratch[out++] = palette[packed >> 6 & 0x3];
                pixelScratch[out++] = palette[packed >> 4 & 0x3];
                pixelScratch[out++] = palette[packed >> 2 & 0x3];
                pixelScratch[out++] = palette[packed & 0x3];
            }
            return true;
        }
        if (compression == 512) {
            int bytes = total + ((total & 7) == 0 ? 0 : 8) >> 3;
            while (--bytes >= 0) {
                final byte packed = data[pos++];
                pixelScratch[out++] = palette[packed >> 7 & 0x1];
                pixelScratch[out++] = palette[packed >> 6 & 0x1];
                pixelScratch[out++] = palette[packed >> 5 & 0x1];
                pixelScratch[out++] = palette[packed >> 4 & 0x1];
                pixelScratch[out++] = palette[packed >> 3 & 0x1];
                pixelScratch[out++] = palette[packed >> 2 & 0x1];
                pixelScratch[out++] = palette[packed >> 1 & 0x1];
                pixelScratch[out++] = palette[packed & 0x1];
            }
            return true;
        }
        if (compression == 22018) {
            while (--total >= 0) {
                pixelScratch[out++] = palette[data[pos++] & 0xFF];
            }
            return true;
        }
        return false;
    }

    public final void setStyle(final short[] style) {
        this.font = BitmapFont.findFont(this.paletteCount > 2 ? 2 : this.paletteCount);
        this.ascent = this.font.getAscent();
        final int descent = this.font.getDescent();
        this.lineHeight = this.ascent + descent;
        this.lineSpacing = 0;
        this.spaceWidth = this.font.spaceWidth;
        for (int i = 0; i < paletteSets.length; ++i) {
            if (paletteSets[i].length / 2 == this.paletteCount) {
                this.activePalette = paletteSets[i];
                break;
            }
        }
    }

    final int getSpacing() {
        return (this.scale >= 0) ? (this.lineSpacing * this.scale >> 8) : this.lineSpacing;
    }

    public final void setSpacing(final int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    final int getLineHeight() {
        return (this.scale >= 0) ? (this.lineHeight * this.scale >> 8) : this.lineHeight;
    }

    final int getScaledLineHeight() {
        return (this.scale >= 0) ? (this.lineHeight * this.scale >> 8) : this.lineHeight;
    }

    final int getLineOffset(final int lines) {
        return lines * this.getScaledLineHeight() + (lines - 1) * this.getSpacing();
    }

    // Splits text into lines; each line stores its end index, width and a style word.
    public final short[] layoutText(final String text, final int maxWidth, final int unused) {
        if (lineBuffer == null) {
            lineBuffer = new short[400];
        }
        if (this.paletteCount == 3 && maxWidth == 4095) {
            this.pendingShift = true;
        }
        final short[] lines = lineBuffer;
        final BitmapFont font = this.font;
        font.setMargins(this.bold ? 1 : 0, this.bold ? 1 : 0);
        final int[] range = lineRange;
        range[0] = 0;
        range[1] = 0;
        final int color = this.currentPalette;
        final boolean underline = this.underline;
        int pos = 1;
        while (pos + 2 < lines.length) {
            range[0] = range[1];
            final int width = font.wrapText(text, maxWidth, range);
            if (width < 0) {
                break;
            }
            int end = range[1];
            final int start = range[0];
            for (; end > start && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r'); end--) {}
            lines[pos++] = (short) end;
            lines[pos++] = (short) width;
            lines[pos++] = (short) (color & 0xFFF | (font.getMargin(0) != 0 ? 0x1000 : 0) | (underline ? 0x2000 : 0));
        }
        lines[0] = (short) ((pos - 1) / 3);
        return lines;
    }

    public final void drawTextLines(final Graphics graphics, final String text, final short[] lines, final int x, final int y, final int firstLine, final int lineCount, final int anchor) {
        this.drawTextLinesUpTo(graphics, text, lines, x, y, firstLine, lineCount, anchor, -1);
    }

    public final void drawTextLinesUpTo(final Graphics graphics, final String text, final short[] lines, final int x, int y, int firstLine, int lineCount, final int anchor, final int charLimit) {
        final short total = lines[0];
        final int height = this.getScaledLineHeight();
        if (lineCount == -1) {
            lineCount = total;
        }
        if (firstLine + lineCount > total) {
            lineCount = total - firstLine;
        }
        final int step = this.getSpacing() + height;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= step * (lineCount - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= step * (lineCount - 1) >> 1;
        }
        savedPalette = this.currentPalette;
        final boolean bold = this.bold;
        final boolean underline = this.underline;
        if (charLimit >= 0) {
            limitIndex = (firstLine > 0 ? lines[(firstLine - 1) * 3 + 1] : 0) + charLimit;
        }
        int line = 0;
        for (; firstLine < total && line <= lineCount - 1; firstLine++, line++) {
            lineStart = firstLine > 0 ? lines[(firstLine - 1) * 3 + 1] : 0;
            lineEnd = lines[firstLine * 3 + 1];
            if (lineStart < text.length()) {
                final char first = text.charAt(lineStart);
                if (first == '\n' || firstLine > 0 && first == ' ') {
                    lineStart++;
                }
            }
            int lineX = x;
            int lineY = y + line * step;
            if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
                if (this.scale >= 0) {
                    if ((anchor & Graphics.RIGHT) != 0) {
                        lineX = x - (lines[(firstLine + 1) * 3 - 1] * this.scale >> 8);
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        lineX = x - (lines[(firstLine + 1) * 3 - 1] * this.scale >> 9);
                    }
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    lineX = x - lines[(firstLine + 1) * 3 - 1];
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    lineX = x - (lines[(firstLine + 1) * 3 - 1] >> 1);
                }
                if ((anchor & Graphics.BOTTOM) != 0) {
                    lineY -= this.getScaledLineHeight();
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    lineY -= this.getScaledLineHeight() >> 1;
                }
            }
            final short style = lines[(firstLine + 1) * 3];
            this.bold = (style & 0x1000) != 0;
            this.underline = (style & 0x2000) != 0;
            this.setTextColor(style & 0xFFF);
            drawTextLine(graphics, text, lineX, lineY, 0, false);
        }
        lineStart = -1;
        lineEnd = -1;
        limitIndex = -1;
        this.currentPalette = savedPalette;
        this.bold = bold;
        this.underline = underline;
    }

    public final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        drawTextLine(graphics, text, x, y, anchor, true);
    }

    // Escapes: "\^" toggles bold, "\0".."\9" pick a color, "\a".."\z" / "\A".."\Z" shift the baseline,
    // '\u0001' followed by a palette index sets the color, '\u0002' skips the following char.
    private void drawTextLine(final Graphics graphics, final String text, int x, final int y, final int anchor, final boolean saveColor) {
        if (text == null) {
            return;
        }
        final BitmapFont font = this.font;
        int baseY;
        if (this.paletteCount == 2) {
            baseY = y + (this.ascent - 2);
        } else {
            baseY = y + (this.ascent - 3);
        }
        if (this.pendingShift) {
            x -= text.length() & 0x2;
            this.pendingShift = false;
        }
        final int start = lineStart >= 0 ? lineStart : 0;
        int end = lineEnd >= 0 ? lineEnd : text.length();
        if (limitIndex >= 0 && end > limitIndex) {
            end = limitIndex;
        }
        int penX = x;
        int penY = baseY;
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            int width = 0;
            int maxWidth = 0;
            int height = this.lineHeight;
            boolean bold = this.bold;
            int k = start;
            while (k < end) {
                final char c = text.charAt(k);
                if (c == '\\') {
                    if (++k < end) {
                        if (text.charAt(k) == '^') {
                            bold = !bold;
                        }
                        k++;
                    }
                } else if (c == '\n') {
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                    width = 0;
                    height += this.lineSpacing + this.lineHeight;
                    k++;
                } else if (c != '\u0001' && c != '\u0002') {
                    if (c == ' ') {
                        width += font.spaceWidth;
                        if (bold) {
                            width++;
                        }
                    } else {
                        width += font.getGlyphWidth(font.indexOfCodepoint(c));
                        if (bold) {
                            width++;
                        }
                    }
                    k++;
                } else if (++k < end) {
                    k++;
                }
            }
            if (width > maxWidth) {
                maxWidth = width;
            }
            maxLineWidth = maxWidth;
            totalLineHeight = height;
            if ((anchor & Graphics.RIGHT) != 0) {
                penX -= maxLineWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                penX -= maxLineWidth >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                penY -= totalLineHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                penY -= totalLineHeight >> 1;
            }
        }
        if (saveColor) {
            savedPalette = this.currentPalette;
        }
        this.setTextColor(this.currentPalette);
        boolean bold = this.bold;
        for (int k = start; k < end; k++) {
            final char c = text.charAt(k);
            if (c == '\\') {
                if (++k >= end) {
                    break;
                }
                final char code = text.charAt(k);
                if (code != '_') {
                    if (code == '^') {
                        bold = !bold;
                    } else if (code >= '0' && code <= '9') {
                        this.setTextColor(code - '0');
                    } else if (code >= 'a' && code <= 'z') {
                        penY += code - 'a' + 1;
                    } else if (code >= 'A' && code <= 'Z') {
                        penY -= code - 'A' + 1;
                    }
                }
            } else if (c == '\n') {
                penX = x;
                penY += this.lineSpacing + this.lineHeight;
            } else if (c == '\u0001') {
                if (++k >= end) {
                    break;
                }
                final char color = text.charAt(k);
                if (color < this.paletteCount) {
                    this.setTextColor(color);
                }
                if (color == '\u00ff') {
                    this.setTextColor(savedPalette);
                }
            } else if (c == '\u0002') {
                if (++k >= end) {
                    break;
                }
            } else if (c == ' ') {
                penX += font.spaceWidth;
                if (bold) {
                    penX++;
                }
            } else {
                final int glyph = font.indexOfCodepoint(c);
                final int glyphWidth = font.getGlyphWidth(glyph);
                font.drawGlyph(graphics, glyph, penX, penY);
                if (bold) {
                    font.drawGlyph(graphics, glyph, penX + 1, penY);
                }
                penX += glyphWidth;
                if (bold) {
                    penX++;
                }
            }
        }
        if (saveColor) {
            this.setTextColor(savedPalette);
        }
    }

    public final void setTextColor(final int palette) {
        if (palette < this.paletteCount && palette >= 0) {
            this.currentPalette = palette;
            if (this.font != null) {
                final int base = palette * 2;
                this.font.setTextColor(this.activePalette[base]);
                this.font.setBorderColor(this.activePalette[base + 1]);
            }
        }
    }

    final int getCurrentPalette() {
        return this.currentPalette;
    }

    public final void copyPalette(final int from, final int to) {
        System.arraycopy(paletteColors[from], 0, paletteColors[to], 0, paletteColors[from].length);
    }

    private static int readShorts(final byte[] data, int pos, final short[] out, final int offset, final int count, final boolean singleBytes) {
        for (int i = 0; i < count; ++i) {
            out[i] = singleBytes ? (short) data[pos++] : (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        }
        return pos;
    }

    static final int[] transformPixels(final int[] source, final int width, final int height, final int transform) {
        if ((transform & 0x7) == 0) {
            return source;
        }
        final int[] target = transformPixelsDefault(source, width, height);
        int write = 0;
        int read = 0;
        switch (transform & 0x7) {
            case 1: {
                int dst = width * height;
                int src = width * (height - 1);
                int row = height;
                while (--row >= 0) {
                    int col = width;
                    while (--col >= 0) {
                        dst--;
                        target[dst] = source[src++];
                    }
                    src -= width << 1;
                }
                break;
            }
            case 2: {
                int dst = (height - 1) * width;
                int row = height;
                while (--row >= 0) {
                    System.arraycopy(source, read, target, dst, width);
                    dst -= width;
                    read += width;
                }
                break;
            }
            case 3: {
                int src = width * height - 1;
                while (src >= 0) {
                    target[write++] = source[src--];
                }
                break;
            }
            case 4: {
                int dst = width * height;
                int row = height;
                while (--row >= 0) {
                    int src = row;
                    int col = width;
                    while (--col >= 0) {
                        dst--;
                        target[dst] = source[src];
                        src += height;
                    }
                }
                break;
            }
            case 5: {
                int dst = width * height;
                int row = height;
                while (--row >= 0) {
                    int src = height - 1 - row;
                    int col = width;
                    while (--col >= 0) {
                        dst--;
                        target[dst] = source[src];
                        src += height;
                    }
                }
                break;
            }
            case 6: {
                int dst;
                int start = (dst = width * height) - 1;
                int row = height;
                while (--row >= 0) {
                    int src = start--;
                    int col = width;
                    while (--col >= 0) {
                        dst--;
                        target[dst] = source[src];
                        src -= height;
                    }
                }
                break;
            }
            case 7: {
                int dst;
                int start = (dst = width * height) - height;
                int row = height;
                while (--row >= 0) {
                    int src = start++;
                    int col = width;
                    while (--col >= 0) {
                        dst--;
                        target[dst] = source[src];
                        src -= height;
                    }
                }
                break;
            }
            default:
                break;
        }
        return target;
    }

    static final int[] transformPixelsDefault(final int[] pixels, final int width, final int height) {
        return getScratchPixels(pixels);
    }

    static {
        PNG_SIG = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        CHUNK_IHDR = new byte[] { 73, 72, 68, 82 };
        CHUNK_PLTE = new byte[] { 80, 76, 84, 69 };
        CHUNK_tRNS = new byte[] { 116, 82, 78, 83 };
        CHUNK_IDAT = new byte[] { 73, 68, 65, 84 };
        byte[] iendType = { 73, 69, 78, 68 };
        byte[] rgbaHeader = new byte[5];
        rgbaHeader[0] = 8;
        rgbaHeader[1] = 6;
        byte[] paletteHeader = new byte[5];
        paletteHeader[0] = 8;
        paletteHeader[1] = 3;
        IHDR_INDEXED_TAIL = paletteHeader;
        byte[] iendChunk = new byte[12];
        iendChunk[4] = 73;
        iendChunk[5] = 69;
        iendChunk[6] = 78;
        iendChunk[7] = 68;
        iendChunk[8] = -82;
        iendChunk[9] = 66;
        iendChunk[10] = 96;
        iendChunk[11] = -126;
        IEND_CHUNK = iendChunk;
        ZLIB_HEADER = new byte[] { 120, -100, 1 };
        crcTable = new int[256];
        cacheEnabled = false;
        initDone = false;
        lastWidth = 0;
        lastHeight = 0;
        fastPath = false;
        colorBuffer = null;
        lineStart = -1;
        lineEnd = -1;
        limitIndex = -1;
        highlightStart = -1;
        highlightEnd = -1;
        measuring = 0;
        displayWidth = 320;
        transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
        flipHorizMap = new int[] { 1, 0, 3, 2, 6, 7, 4, 5 };
        flipVertMap = new int[] { 2, 3, 0, 1, 5, 4, 7, 6 };
        rotateMap = new int[] { 4, 5, 6, 7, 3, 2, 1, 0 };
        tmpCoords = new int[4];
        useFastRender = true;
        debugFlag = false;
        separatorChar = '|';
        paletteSets = new int[][] { { 0xFFFFFFFF, 0xFF003355 }, { 0xFFBB9977, 0xFF333322, 0xFFFFCC55, 0xFF443322 }, { 0xFFFFFFFF, 0xFF003355, 0xFFFF0000, 0xFF003355, 0xFF999999, 0xFF003355 } };
    }
}
