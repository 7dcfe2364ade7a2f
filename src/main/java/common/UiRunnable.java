/*
 * Runnable carrying one UI update for MainActivity; it touches views, so it must run on the main
 * thread. Each constructor fills either state or text and leaves the other null, and kind picks
 * which branch of run uses it.
 */
package common;

import android.view.View;
import android.widget.TextView;

import app.vpn.TunnelStateSwitchMap;

import com.pelrovik.boltnetvpn.UDPTunnelStatus;
import com.pelrovik.vpn.MainActivity;
import com.pelrovik.vpn.R;

/**
 * Kind 4 shows a UDP tunnel state, kind 5 shows a notice text.
 */
public final class UiRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final UDPTunnelStatus.TunnelState state;
    public final String text;

    public UiRunnable(UDPTunnelStatus.TunnelState tunnelState, int kind, MainActivity mainActivity) {
        this.kind = kind;
        this.state = tunnelState;
        this.activity = mainActivity;
        this.text = null;
    }

    public UiRunnable(MainActivity mainActivity, int kind, String text) {
        this.kind = kind;
        this.activity = mainActivity;
        this.text = text;
        this.state = null;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 4: {
                // TunnelStateSwitchMap turns the state's ordinal into the case number below, and a
                // number with no case does nothing.
                switch (TunnelStateSwitchMap.$SwitchMap$com$pelrovik$boltnetvpn$UDPTunnelStatus$TunnelState[this.state.ordinal()]) {
                    case 1:
                        activity.showConnecting();
                        break;
                    case 2:
                        activity.onConnected();
                        break;
                    case 3:
                        activity.onDisconnected();
                        break;
                    case 4:
                        activity.connectFailed("Invalid or expired account.");
                        break;
                }
                break;
            }
            // Every kind other than 4 lands here and shows text.
            default: {
                TextView notice = activity.findViewById(R.id.notice);
                // A layout without the notice view skips the update.
                if (notice != null) {
                    notice.setText(this.text);
                    // Full alpha undoes any earlier fade that is still in effect.
                    notice.setAlpha(1.0f);
                    notice.setVisibility(View.VISIBLE);
                    // A newer notice restarts the 4 s before connectRunnable (MainActivityTask kind 0) fades it.
                    notice.removeCallbacks(activity.connectRunnable);
                    notice.postDelayed(activity.connectRunnable, 4000L);
                }
                break;
            }
        }
    }
}
