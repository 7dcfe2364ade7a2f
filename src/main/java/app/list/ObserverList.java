package app.list;

import android.database.Observable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The data observers registered with a RecyclerAdapter.
 */
public final class ObserverList extends Observable<RecyclerView.AdapterDataObserver> {
}
