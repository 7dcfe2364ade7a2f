/*
 * Reads single cells of a packed grid; get expects bits to hold rowSize words per row.
 */
package app.matrix;

/**
 * A grid of set and unset cells, each row packed into 32-bit words, lowest bit first.
 */
public final class BitGrid {
    public final int width;
    public final int height;
    public final int rowSize;
    public final int[] bits;

    public BitGrid(int width, int height, int[] bits) {
        this.width = width;
        this.height = height;
        this.rowSize = (width + 31) / 32;
        this.bits = bits;
    }

    public boolean get(int x, int y) {
        // Width 40 gives rowSize 2, so cell (35, 1) is bit 3 of word 3.
        return ((bits[y * rowSize + x / 32] >>> (x & 31)) & 1) != 0;
    }
}
