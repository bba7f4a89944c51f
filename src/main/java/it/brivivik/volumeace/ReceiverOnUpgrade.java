/*
 * Restores background work when the app's own package is replaced. It restarts the lock service if
 * any lock or widget-refresh option is on, and restarts the headphone and docking services when a
 * profile is assigned to them. It then rebuilds the schedule alarms, re-arms a running timed
 * profile's restore alarm and notification, and finally runs a permission check.
 */
package it.brivivik.volumeace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

public class ReceiverOnUpgrade extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals((intent.getAction()))) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            if(settings.getBoolean("lock_ring",false) || settings.getBoolean("lock_media",false) || settings.getBoolean("keep_widget_updated",false)) {
                try {
                    // If starting the foreground service throws, the main activity is launched in
                    // a new task with the startLockServicePro extra instead.
                    ContextCompat.startForegroundService(context, new Intent(context, LockServicePro.class));
                }
                catch (Exception e) {
                    // Start the service through the main activity instead
                    Intent myIntent = new Intent(context,VolumeAce.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.putExtra("startLockServicePro", true);
                    ContextCompat.startActivity(context, myIntent, null);
                }
            }

            ProfileManager profileManager = new ProfileManager(context);

            // "- None -" marks an unassigned plug profile. A failed service start is ignored here.
            if (!profileManager.getHeadphonesPlug().equals("- None -")) {
                // Enable listener on headphones plug event
                try {
                    ContextCompat.startForegroundService(context, new Intent(context, HeadPlugService.class));
                } catch (Exception e) { }
            }

            // One docking service covers both car and dock, so it starts if either of them is
            // assigned.
            if (!profileManager.getDockPlug().equals("- None -") || !profileManager.getCarPlug().equals("- None -")) {
                // Enable listener on docking event
                try {
                    ContextCompat.startForegroundService(context, new Intent(context, DockingService.class));
                } catch (Exception e) { }
            }

            Scheduler schedules = new Scheduler(context);
            schedules.reschedule(true);

            // Check if Timed Profile is active
            if (settings.getLong("timedProfileEnd", 0) > 0) {
                AlarmHelper ah = new AlarmHelper();

                // The stored end time, timed profile name and profile to restore feed the restore
                // alarm and the notification.
                long timedProfileEnd = settings.getLong("timedProfileEnd", 0);
                String timedProfileName = settings.getString("timerProfile", "");
                String savedProfileName = settings.getString("timerPtoRestore", "");

                // Schedule profile restore
                ah.scheduleTimerRestore(context, timedProfileEnd);
                ah.showTimedNotification(context, timedProfileEnd, timedProfileName, savedProfileName);
            }

            PermissionChecker.needsPermission(context, 5, false);
        }
    }
}
