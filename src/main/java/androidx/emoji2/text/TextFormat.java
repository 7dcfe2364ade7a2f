/*
 * Turns backend names into styled text; null gives "", and compact mode puts single line breaks
 * between block elements.
 */
package androidx.emoji2.text;

import android.text.Html;

public final class TextFormat {

    // List names from the backend may carry simple markup (<b>, <font color>, ...).
    public static CharSequence display(String name) {
        if (name == null) {
            return "";
        }
        return Html.fromHtml(name, Html.FROM_HTML_MODE_COMPACT);
    }
}
