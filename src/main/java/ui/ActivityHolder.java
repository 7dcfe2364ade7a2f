package ui;

import android.app.Activity;

/** Carries an activity to a listener that finishes it (PermissionDialogListener kind 1). */
public final class ActivityHolder {
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
