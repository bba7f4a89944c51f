/*
 * Wraps a context and, on Android 8.0 and later, registers a notification channel under the given
 * id as a side effect of construction, so a caller creates one before posting to that channel. The
 * channel is named Volume Ace and shows no badge, and its importance depends on the id; the
 * wrapper adds no other behavior.
 */
package it.brivivik.volumeace;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

/**
 * Facilitates creating a channel context for notifications.
 */
class NotificationChannelContext extends ContextWrapper {

    /**
     * @param base The application context.
     */
    public NotificationChannelContext(Context base, String channelId) {
        super(base);

        // Notification channels are supported in Android 8.0 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = (channelId == "VA02") ?
                    NotificationManager.IMPORTANCE_HIGH :
                    NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, "Volume Ace", importance);
            channel.setDescription("Volume Ace notification channel.");
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) base.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

    }
}
