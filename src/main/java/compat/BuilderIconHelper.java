package compat;

import android.app.Notification;
import android.graphics.drawable.Icon;

public abstract class BuilderIconHelper {

    public static Notification.Builder setLargeIcon(Notification.Builder builder, Icon icon) {
        return builder.setLargeIcon(icon);
    }
}
