/*
 * Immutable value: the constructor sets the three floats once and does not check their range.
 */
package app.scan;

/**
 * A pattern center in image coordinates, with its estimated module size.
 */
public final class PatternCenter {
    public final float x;
    public final float y;
    public final float size;

    public PatternCenter(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }
}
