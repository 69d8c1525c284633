/**
 * Extends SpriteSheet with a per-frame cache of bounding boxes. loadFrameCoords must run before
 * any rectangle is computed. computeFrameRect resolves a cell of an entry into a frame index,
 * offset and transform, then hands these to computeFrameCoords.
 */
public final class SpriteFrame extends SpriteSheet {

    int frameIndex;
    private short[] frameCoords;
    /**
     * Loads the sheet from index 0 and stores each frame's getBounds result at zero offset with no
     * transform. The values are packed as x1, y1, x2, y2 from index frame*4 and truncated to
     * short.
     */
    final void loadFrameCoords(byte[] data, int offset) {
        super.loadData(data, 0);
        int frameCount = this.getEntryCount();
        this.frameCoords = new short[frameCount << 2];
        int[] coords = new int[4];
        int frame = 0;
        while (frame < frameCount) {
            this.getBounds(coords, frame, 0, 0, 0);
            this.frameCoords[frame << 2] = (short) coords[0];
            this.frameCoords[(frame << 2) + 1] = (short) coords[1];
            this.frameCoords[(frame << 2) + 2] = (short) coords[2];
            this.frameCoords[(frame << 2) + 3] = (short) coords[3];
            frame++;
        }
    }

    final void computeFrameRect(int[] bounds, int entry, int cellIndex, int xOff, int yOff, int transformFlags) {
        if (bounds == null) {
            bounds = new int[4];
        }
        this.computeFrameCoords(bounds, this.getCellIndex(entry, cellIndex),
                xOff + this.getCellDxAt(entry, cellIndex), yOff + this.getCellDyAt(entry, cellIndex),
                this.getCellTransform(entry, cellIndex, transformFlags));
    }

    /**
     * Mirroring negates and swaps the edges so the first stays the smaller. For example, frame x
     * 2..10 at xOff 100 gives 102..110, and with bit 0 set it gives 90..98.
     */
    final void computeFrameCoords(int[] bounds, int frameIndex, int xOff, int yOff, int transformFlags) {
        if (bounds == null) {
            bounds = new int[4];
        }
        short ox1 = this.frameCoords[frameIndex << 2];
        short ox2 = this.frameCoords[(frameIndex << 2) + 2];
        short oy1 = this.frameCoords[(frameIndex << 2) + 1];
        short oy2 = this.frameCoords[(frameIndex << 2) + 3];
        bounds[0] = ox1 + xOff;
        bounds[2] = ox2 + xOff;
        bounds[1] = oy1 + yOff;
        bounds[3] = oy2 + yOff;
        // Bit 0 mirrors horizontally, bit 1 vertically
        if ((transformFlags & 1) != 0) {
            bounds[0] = -ox2 + xOff;
            bounds[2] = -ox1 + xOff;
        }
        if ((transformFlags & 2) != 0) {
            bounds[1] = -oy2 + yOff;
            bounds[3] = -oy1 + yOff;
        }
    }

    final void getUntransformedFrameBounds(int entry, int cellIndex, int[] bounds, int flags) {
        super.getFrameBounds(entry, cellIndex, bounds, 0);
    }
}
