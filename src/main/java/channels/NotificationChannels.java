package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The one notification channel, id 11011, of the UDP tunnel's ongoing notification.
 */
public abstract class NotificationChannels {

    // Loads the channel class before the first channel is built.
    public static Class<NotificationChannel> ensureChannelClass() {
        return NotificationChannel.class;
    }

    public static NotificationChannel create(CharSequence name) {
        return new NotificationChannel("11011", name, NotificationManager.IMPORTANCE_LOW);
    }

    // An ongoing tunnel notice puts no badge on the launcher icon.
    public static void prepareChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    // No sound, not even the default one.
    public static void finishChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
