package support;

import com.pelrovik.vpn.MainActivity;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public DelayedTask(int kind, MainActivity mainActivity) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 13:
                // One delayed re-check of the data SIM after onResume; the SIM watchers follow later changes.
                MainActivity.onDataSimChanged(activity, "poll");
                break;
        }
    }
}
