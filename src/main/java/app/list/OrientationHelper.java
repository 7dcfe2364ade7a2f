/*
 * Measures the edges of child views and of the layout manager's space along one axis. The
 * orientation fixed at construction picks left/right/width or top/bottom/height. Child edges widen
 * the view's own bounds by its decoration insets and margins, so spacing counts as part of the
 * child. Every child passed in must carry this package's LayoutParams, or the cast throws
 * ClassCastException.
 */
package app.list;

import android.view.View;

public final class OrientationHelper {

    // 0 selects the horizontal measurements, anything else the vertical ones.
    public final int orientation;

    public final LayoutManager layoutManager;

    public OrientationHelper(LayoutManager layoutManager, int orientation) {
        this.orientation = orientation;
        this.layoutManager = layoutManager;
    }

    /**
     * Subtracts only the end padding from the full width or height, so this returns the same
     * number as getEndAfterPadding.
     */
    public int getTotalSpace() {
        switch (orientation) {
            case 0:
                return layoutManager.width - layoutManager.getPaddingRight();
            default:
                return layoutManager.height - layoutManager.getPaddingBottom();

        }
    }

    /**
     * Moves outward from the view's left or top edge. For example, left 100, left inset 8 and left
     * margin 4 give 88.
     */
    public int getDecoratedStart(View child) {
        switch (orientation) {
            case 0:
                LayoutParams horizontalParams = (LayoutParams) child.getLayoutParams();
                return child.getLeft() - ((LayoutParams) child.getLayoutParams()).decorInsets.left - horizontalParams.leftMargin;
            default:
                LayoutParams verticalParams = (LayoutParams) child.getLayoutParams();
                return child.getTop() - ((LayoutParams) child.getLayoutParams()).decorInsets.top - verticalParams.topMargin;
        }
    }

    /**
     * Mirrors getDecoratedStart on the far edge. For example, bottom 300, bottom inset 6 and
     * bottom margin 10 give 316.
     */
    public int getDecoratedEnd(View child) {
        switch (orientation) {
            case 0:
                LayoutParams horizontalParams = (LayoutParams) child.getLayoutParams();
                return child.getRight() + ((LayoutParams) child.getLayoutParams()).decorInsets.right + horizontalParams.rightMargin;
            default:
                LayoutParams verticalParams = (LayoutParams) child.getLayoutParams();
                return child.getBottom() + ((LayoutParams) child.getLayoutParams()).decorInsets.bottom + verticalParams.bottomMargin;
        }
    }

    public int getEndAfterPadding() {
        switch (orientation) {
            case 0:
                return layoutManager.width - layoutManager.getPaddingRight();
            default:
                return layoutManager.height - layoutManager.getPaddingBottom();
        }
    }
}
