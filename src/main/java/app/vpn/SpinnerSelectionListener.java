/*
 * Passes the string at the selected position in items to callback.
 */
package app.vpn;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final Function1 callback;
    public final List items;

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // getOrNull returns null for an out-of-range position, so such a selection, or a null
        // entry, calls nothing.
        String str = (String) CollectionsKt.getOrNull(this.items, position);
        if (str != null) {
            this.callback.invoke(str);
        }
    }

    /**
     * Clearing the selection triggers no callback.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    public SpinnerSelectionListener(List list, Function1 callback) {
        this.items = list;
        this.callback = callback;
    }
}
