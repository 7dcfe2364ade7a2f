/*
 * Narrows RecyclerView's adapter to a single view type. Subclasses supply creation, binding and
 * the item count, and the two-argument create call drops the view type before delegating.
 */
package app.list;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerAdapter extends RecyclerView.Adapter<ViewHolder> {

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    // RecyclerView's call; every row has the one view type.
    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent);
    }

    public abstract void onBindViewHolder(ViewHolder holder, int position);

    public abstract int getItemCount();

    /**
     * Gives -1 for every position, the value RecyclerView uses for "no id", unless a subclass
     * overrides it.
     */
    public long getItemId(int position) {
        return -1L;
    }

    public final ObserverList observers = new ObserverList();

    /**
     * This is a plain field of this class. It is separate from RecyclerView's own stable-id flag.
     */
    public boolean hasStableIds = false;
    public final int viewTypeCount = 1;
}
