/*
 * One object serves as both a Kotlin function and an activity-result callback. kind chooses the
 * behaviour and target is the object acted on. Activity results are routed into invoke, so both
 * entry points share one switch.
 */
package callbacks;

import android.app.Activity;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.vpn.VpnController;

import com.pelrovik.boltnetvpn.UDPTunnel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 2 takes the version check's Boolean for the version view; kind 4 takes the VPN permission
 * result for a VpnController.
 */
public final class ActionCallback implements Function1, ActivityResultCallback {
    public final int kind;
    public final Object target;

    public ActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(Object obj) {
        invoke(obj);
    }

    @Override
    public final Object invoke(Object obj) {
        // Every kind but 2 takes the default branch, which reads obj as an ActivityResult and
        // target as a VpnController.
        switch (this.kind) {
            case 2: {
                // A false result leaves the text alone.
                if (((Boolean) obj).booleanValue()) {
                    TextView view = (TextView) this.target;
                    String text = view.getText().toString();
                    // The hint is added once, however often the check reports an update.
                    if (!text.endsWith(" · update available")) {
                        view.setText(text + " · update available");
                    }
                }
                // Unit is returned to meet the Function1 contract.
                return Unit.INSTANCE;
            }
            default: {
                // A refused permission does nothing.
                if (((ActivityResult) obj).getResultCode() == Activity.RESULT_OK) {
                    VpnController controller = (VpnController) this.target;
                    // When started is set, the grant clears it and starts the existing tunnel
                    // instead of beginning a new connect.
                    if (controller.started) {
                        controller.started = false;
                        UDPTunnel tunnel = controller.tunnel;
                        // With no tunnel, the flag is still cleared and nothing starts.
                        if (tunnel != null) {
                            tunnel.start();
                        }
                    } else {
                        controller.connect();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
