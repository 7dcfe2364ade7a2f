/*
 * Margin layout params with an extra mutable inset rect, which stays empty until something writes
 * into it.
 */
package app.list;

import android.graphics.Rect;
import android.view.ViewGroup;

public class LayoutParams extends ViewGroup.MarginLayoutParams {
    // Space item decorations add around the child.
    public final Rect decorInsets = new Rect();

    public LayoutParams(int width, int height) {
        super(width, height);
    }
}
