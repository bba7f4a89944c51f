/*
 * Checks whether the app still lacks a permission or setting it needs, and optionally asks the
 * user for it. needsPermission tests storage read, system settings write and notification policy
 * access in turn, and stops at the first one not granted. For that one it can open
 * PermissionActivity, and for class 5 it also posts a notification that leads back to VolumeAce.
 * It returns true while anything is still not granted.
 */
package it.brivivik.volumeace;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

abstract class PermissionChecker {

    /**
     * Returns false only when every check for this Android version passes. On 6.0 and later only
     * the first check that is not granted triggers the activity and notification. Below 6.0 only
     * the WRITE_SETTINGS permission is checked. Example: storage granted but canWrite false gives
     * one launch and true.
     */
    static boolean needsPermission(Context context, int permissionClass, boolean startActivity) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            if ( ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Not granted. If startActivity is true, go to the Permissions activity to ask.
                if ( startActivity ) launchPermissionActivity(context, permissionClass);

                // Class 5 also gets a notification.
                if ( permissionClass == 5 )
                    showPermissionNotification(context);

                // Permission still missing.
                return true;
            } else if (!Settings.System.canWrite(context)) {
                if ( startActivity ) launchPermissionActivity(context, permissionClass);
                if ( permissionClass == 5 )
                    showPermissionNotification(context);
                return true;
            }

            // Notification policy access is not checked on API 23.
            else if ( (Build.VERSION.SDK_INT != Build.VERSION_CODES.M)
                      && !((NotificationManager)context.getApplicationContext().
                        getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted() ) {
                if ( startActivity ) launchPermissionActivity(context, permissionClass);
                if ( permissionClass == 5 )
                    showPermissionNotification(context);
                return true;
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            if ( startActivity ) launchPermissionActivity(context, permissionClass);
            if ( permissionClass == 5 )
                showPermissionNotification(context);
            return true;
        }
        return false;
    }


    /**
     * Registers channel VA02 through NotificationChannelContext before building, because on 8.0
     * and later a notification needs an existing channel. The fixed id 39 means a repeated call
     * replaces the earlier notification instead of adding another.
     */
    private static void showPermissionNotification(Context context) {
        // Create the specialization of the intent that leads back to this app when the user taps
        // the notification.
        Intent returnIntent = new Intent(context, VolumeAce.class);
        // Request code 0 with FLAG_IMMUTABLE; tapping opens VolumeAce and auto-cancel removes the
        // notification.
        PendingIntent returnPendingIntent =
                PendingIntent.getActivity(context, 0, returnIntent, PendingIntent.FLAG_IMMUTABLE);

        // Creating the context registers the notification channel.
        new NotificationChannelContext(context.getApplicationContext(), "VA02");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "VA02")
                .setContentIntent(returnPendingIntent)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setTicker(context.getString(R.string.title_activity_permission))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.title_activity_permission))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        final Notification notification = builder.build();
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);

        // Deliver the notification.
        if ( ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            return;
        // Reached only when POST_NOTIFICATIONS is granted; otherwise the notification is built but
        // silently dropped.
        manager.notify(39, notification);
    }

    private static void launchPermissionActivity(Context context, int permissionClass) {
        // PermissionActivity receives the class number in the "class" extra.
        final Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("class", permissionClass);
        context.startActivity(intent);
    }

}
