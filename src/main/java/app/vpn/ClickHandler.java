/*
 * One click listener serves three login-screen controls, chosen by kind. Kind 0 submits the typed
 * credentials, kind 1 offers a choice between camera scanning and picking a screenshot, and any
 * other kind opens PrivacyActivity. Every action goes through the LoginActivity the listener was
 * built with.
 */
package app.vpn;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrovik.vpn.LoginActivity;
import com.pelrovik.vpn.PrivacyActivity;
import com.pelrovik.vpn.R;

import androidx.appcompat.app.AlertDialog;

import kotlin.text.StringsKt;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final LoginActivity activity;
    public ClickHandler(LoginActivity loginActivity, int kind) {
        this.kind = kind;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // Only the username is trimmed. The password is used exactly as typed, so leading
                // and trailing spaces are kept.
                String username = StringsKt.trim((CharSequence) ((EditText) this.activity.findViewById(R.id.input_username)).getText().toString()).toString();
                String password = ((EditText) this.activity.findViewById(R.id.input_password)).getText().toString();
                // Either field empty shows a short toast and skips login.
                if (username.length() == 0 || password.length() == 0) {
                    Toast.makeText(this.activity, "Enter username and password", Toast.LENGTH_SHORT).show();
                } else {
                    this.activity.login(username, password);
                }
                break;
            }
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                CharSequence[] items = {"Scan with camera", "Choose a screenshot"};
                // Taps on an item go to PermissionDialogListener kind 0 with the item's index: 0
                // for the camera and 1 for the screenshot.
                PermissionDialogListener listener = new PermissionDialogListener(0, this.activity);
                builder.setItems(items, listener);
                builder.create().show();
                break;
            }
            default: {
                this.activity.startActivity(new Intent(this.activity, PrivacyActivity.class));
                break;
            }
        }
    }
}
