/*
 * Starts or stops volume locking in response to broadcasts. On boot completion or the START_LOCK
 * action it starts LockService and posts an ongoing notification whose text names the streams
 * locked in the default shared preferences. On STOP_LOCK it cancels that notification, stops the
 * service and disables both the service and this receiver through the package manager. Both
 * branches use notification id 1, so the stop branch removes exactly the notification the start
 * branch posted.
 */
package it.brivivik.volumeace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

public class LockReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		// Boot completion and the START_LOCK action take the same path, so locking resumes after a
		// restart.
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("it.brivivik.volumeace.START_LOCK")){

			try
			{
				
				//get the preferences
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				
				//start the service
				context.startService(new Intent(context, LockService.class));
				
				//show status bar icon message
				String desc = "";
				
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				String tickerText = context.getString(R.string.app_name);
				long when = System.currentTimeMillis();
				String title = context.getString(R.string.lock_volume);
				
				// With both lock_ring and lock_media true the text becomes ringer name + " & " +
				// music name; with only one true it is that name alone; with neither it stays
				// empty.
				if(prefs.getBoolean("lock_ring", false))
					desc = desc + context.getString(R.string.volume_ringer);
				
				if(prefs.getBoolean("lock_ring", false) && prefs.getBoolean("lock_media", false))
				{
					desc = desc + " & ";
				}
				
				if(prefs.getBoolean("lock_media", false))
					desc = desc + context.getString(R.string.volume_music);
				
				// Tapping the notification opens Preferences with the action "doChanges".
				Intent notificationIntent = new Intent(context, Preferences.class);
				notificationIntent.setAction("doChanges");
				
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
								
				// makes sure the notification channel exists
				new NotificationChannelContext(context, "VA01");
				// The channel id here must match the one passed to NotificationChannelContext just
				// above.
				Notification notification = new NotificationCompat.Builder(context, "VA01")
						.setSmallIcon(R.drawable.ic_vlock).setTicker(tickerText).setWhen(when)
						.setContentTitle(title).setContentText(desc).setContentIntent(pendingIntent).build();
				// Assigning rather than OR-ing replaces any flags the builder set; the ongoing
				// flag keeps the user from swiping the notification away.
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				
				notificationManager.notify(1, notification);
			}
			catch (Exception e) 
			{
			}
		
		}
		else if(intent.getAction().equals("it.brivivik.volumeace.STOP_LOCK"))
		{
			try
			{
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(1);
				
				context.stopService(new Intent(context, LockService.class));
				
				PackageManager pm  = context.getPackageManager();
				
				ComponentName componentName = new ComponentName(context, LockService.class);
				
				// DONT_KILL_APP keeps the app's process alive while the component state changes.
				pm.setComponentEnabledSetting(componentName, 
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				
				// While this receiver stays disabled, no further broadcasts reach it, including
				// boot completion, so locking does not restart on the next boot.
				componentName = new ComponentName(context, LockReceiver.class);
				pm.setComponentEnabledSetting(componentName,  
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
			catch (Exception e) {
			
			}
		}

	}
	
}
