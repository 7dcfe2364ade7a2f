/*
 * Runnable whose kind picks a view action; only kind 13 does anything, and any other kind runs as
 * a no-op.
 */
package common;

import android.view.View;

public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final View view;

    public IndexedRunnable(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 13:
                // Ends the notice fade: the transparent view stops taking space.
                this.view.setVisibility(View.GONE);
                break;
        }
    }
}
