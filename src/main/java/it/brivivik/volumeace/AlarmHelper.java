/*
 * Runs a timed profile from start to finish. scheduleTimerRestore arms an exact wake-up broadcast
 * to TimerReceiver for the end time. showTimedNotification posts an ongoing notification that
 * opens TimedActivity. cancelTimer removes both and puts the right profile back. The alarm is
 * found again only because both alarm methods build the same action with request code 0, and the
 * notification only because both notification methods use notificationId. Timer state lives in the
 * default shared preferences under timedProfileEnd, timerProfile and timerPtoRestore.
 */
package it.brivivik.volumeace;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.text.Format;
import java.text.SimpleDateFormat;

class AlarmHelper {
    /**
     * showTimedNotification posts with this id and cancelTimer removes with it, so the two must
     * keep the same value.
     */
    private final int notificationId = 12;

    /**
     * RTC_WAKEUP makes triggerAtMillis a wall-clock epoch time and wakes the device for it. From
     * API 23 the idle-allowing variant keeps the alarm exact during Doze.
     */
    static void setExactAlarm(Context context,PendingIntent pendingIntent,long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        else
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    void cancelTimer(Context context) {
        SharedPreferences.Editor editPrefs;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editPrefs = sharedPreferences.edit();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent tintent = new Intent(context, TimerReceiver.class);
        tintent.setAction("it.brivivik.volumeace.RESTORE_PROFILE");
        // A PendingIntent matches on action, component and request code, not on extras, so this
        // rebuilds the one scheduleTimerRestore registered and cancels it.
        am.cancel(PendingIntent.getBroadcast(context, 0, tintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        ProfileManager pm = new ProfileManager(context);
        String restoreProfile = sharedPreferences.getString("timerPtoRestore",null);
        // When the key is absent, the profile saved earlier as temp is restored instead.
        if (restoreProfile != null) pm.applyProfile(restoreProfile);
        else pm.restoreTempProfile();
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);

        // The timer keys are cleared only after the restore, because the restore reads
        // timerPtoRestore above.
        editPrefs.putLong("timedProfileEnd",0);
        editPrefs.putString("timerProfile","");
        editPrefs.putString("timerPtoRestore","");
        editPrefs.apply();
    }

    void scheduleTimerRestore(Context context, long timedProfileEnd) {
        Intent tintent = new Intent(context, TimerReceiver.class);
        tintent.setAction("it.brivivik.volumeace.RESTORE_PROFILE");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the single restore slot, so a new end
        // time replaces the earlier alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, tintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setExactAlarm(context, alarmIntent, timedProfileEnd);
    }



     void showTimedNotification(Context context, long timedProfileEnd, String profileName, String restoreProfile) {
        Format formatter = null;

        // Follows the system 12/24-hour setting, e.g. an end at 19:05 shows as 07:05 PM or as
        // 19:05.
        if (!android.text.format.DateFormat.is24HourFormat(context))
            formatter = new SimpleDateFormat("hh:mm a", java.util.Locale.getDefault());
        else
            formatter = new SimpleDateFormat("HH:mm", java.util.Locale.getDefault());

        Format dateFormat = new SimpleDateFormat("(dd MMM yyyy)", java.util.Locale.getDefault());
        StringBuilder messageBuilder = new StringBuilder();
        String notTitle = context.getString(R.string.timed_title);
        long nTime = System.currentTimeMillis();
        String nmessage = context.getString(R.string.profiles) + " : " + profileName;

        messageBuilder.append(context.getString(R.string.timed_lastuntil,restoreProfile));
        messageBuilder.append(" ");
        messageBuilder.append(formatter.format(timedProfileEnd));
        // The date is added only when the end falls on another day, e.g. an end tomorrow at 07:30
        // shows the time followed by the date in parentheses.
        if (!DateUtils.isToday(timedProfileEnd)) {
            messageBuilder.append(" ");
            messageBuilder.append(dateFormat.format(timedProfileEnd));
        }
        String message  = messageBuilder.toString();

        Intent myIntent = new Intent(context, TimedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("profileEnd",timedProfileEnd);
        bundle.putBoolean("onGoing",true);
        bundle.putString("ntProfile",profileName);
        bundle.putString("toRestore",restoreProfile);
        myIntent.putExtras(bundle);
        myIntent.setAction("Timer");
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent, so tapping the
        // notification opens with the latest end time and profile names.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // makes sure the notification channel exists
        new NotificationChannelContext(context,"VA01");

        Notification n = new androidx.core.app.NotificationCompat.Builder(context, "VA01")
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ico_w_timed)
                .setTicker(notTitle)
                .setContentTitle(nmessage)
                .setContentText(message)
                .setWhen(nTime)
                .build();

        // Assigning replaces every flag the builder set with the ongoing flag alone, so the user
        // cannot swipe the notification away; only cancelTimer removes it.
        n.flags = Notification.FLAG_ONGOING_EVENT;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, n);
    }
}
