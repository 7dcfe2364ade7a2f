/*
 * Handles clicks in two kinds of dialog, chosen by kind. Kind 0 lets a LoginActivity user either
 * scan with the camera or pick an image. Any other kind finishes the activity held by an
 * ActivityHolder. Each branch casts target, so target must match kind.
 */
package app.vpn;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.pelrovik.vpn.LoginActivity;

import ui.ActivityHolder;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Its expected type depends on kind, and a mismatch throws ClassCastException in onClick.
     */
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // item 0 uses the camera; any other item launches the media picker
                LoginActivity activity = (LoginActivity) this.target;
                if (which == 0) {
                    // Without PERMISSION_GRANTED the
                    // permission is requested and the camera is not opened here.
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                        activity.startCameraScan();
                    } else {
                        activity.permissionLauncher.launch("android.permission.CAMERA");
                    }
                } else {
                    // The picker is limited to images only.
                    PickVisualMediaRequest input = new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
                    activity.mediaPickerLauncher.launch(input);
                }
                break;
            default:
                ((ActivityHolder) this.target).activity.finish();
                break;
        }
    }

    public PermissionDialogListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
