/*
 * An activity that exists only to host the policy dialog; it is finished through the dialog's
 * button listener.
 */
package com.pelrovik.vpn;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.vpn.PermissionDialogListener;

import ui.ActivityHolder;

/** Shows the privacy policy in a dialog; "Close" finishes the activity. */
public final class PrivacyActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // setCancelable(false) stops the back key and outside taps from dismissing the dialog and
        // leaving an empty activity, so Close is the only way out.
        new AlertDialog.Builder(this)
                .setTitle("Privacy policy")
                .setMessage(getString(R.string.privacy_policy))
                .setCancelable(false)
                .setPositiveButton("Close", new PermissionDialogListener(1, new ActivityHolder(this)))
                .show();
    }
}
