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
                // The data SIM poll: it stops once onStop has cleared pendingPoll or replaced it.
                if (activity.pendingPoll == this) {
                    MainActivity.onDataSimChanged(activity, "poll");
                    activity.lockView.postDelayed(this, 2000L);
                }
                break;
        }
    }
}
