/*
 * Layout state for one view: callers set width and height directly, while each padding getter
 * reads the view live, so padding changes show up without a resync.
 */
package app.list;

import android.view.View;

/**
 * The laid-out size and the padding of the view being laid out.
 */
public class LayoutManager {
    public int width;
    public int height;
    public final View view;

    public LayoutManager(View view) {
        this.view = view;
    }

    public int getPaddingLeft() {
        return view.getPaddingLeft();
    }

    public int getPaddingTop() {
        return view.getPaddingTop();
    }

    public int getPaddingRight() {
        return view.getPaddingRight();
    }

    public int getPaddingBottom() {
        return view.getPaddingBottom();
    }
}
