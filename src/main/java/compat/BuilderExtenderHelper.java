package compat;

import android.app.Notification;

public abstract class BuilderExtenderHelper {

    public static Notification.Builder setRemoteInputHistory(Notification.Builder builder, CharSequence[] history) {
        return builder.setRemoteInputHistory(history);
    }
}
