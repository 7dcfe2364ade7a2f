/*
 * Adds the theme's press and focus feedback on top of a row; when the theme lacks the attribute,
 * the row's foreground is left unchanged.
 */
package androidx.emoji2.text;

import android.util.TypedValue;
import android.view.View;

public final class ViewEffects {

    // Touch feedback: the theme's selectableItemBackground as the row's foreground.
    public static void apply(View row) {
        TypedValue value = new TypedValue();
        if (row.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            row.setForeground(row.getContext().getDrawable(value.resourceId));
        }
    }
}
