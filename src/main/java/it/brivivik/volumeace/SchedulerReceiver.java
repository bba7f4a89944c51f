package it.brivivik.volumeace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Receives the scheduler alarms armed by Scheduler.reschedule. It is enabled only while an entry
 * is armed, so BOOT_COMPLETED reaches it only then.
 */
public class SchedulerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;

		Scheduler schedules = new Scheduler(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean plugged = prefs.getInt("HPState", 0) != 0 || prefs.getInt("DockState", 0) != 0;

		if (action.equals("it.brivivik.volumeace.SCHEDULER_START")) {
			// Read before reschedule, which may rewrite this alarm's extras for the next entry.
			String profileName = intent.getStringExtra("ProfileName");
			// The next start (and its end) is armed first: the end of the entry starting now is
			// then armed again below, which the shared end alarm would otherwise lose.
			schedules.reschedule(false);

			if (plugged) {
				// Headphones or a dock are in: their receivers apply this profile on unplug.
				prefs.edit().putString("SchedulerToSet", profileName).commit();
				schedules.armRunningEnd();
			} else {
				// Applies the entry running now, saving the temp profile when it has an end.
				schedules.scheduleNext();
			}
		} else if (action.equals("it.brivivik.volumeace.SCHEDULER_END")) {
			// While plugged the plug's profile stays and a deferred start is dropped, so the
			// unplug restores what was set before the plug.
			if (plugged)
				prefs.edit().putString("SchedulerToSet", "").commit();
			else
				new ProfileManager(context).restoreTempProfile();
			schedules.reschedule(false);
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Alarms do not survive a reboot: the end of a run on now is armed again too.
			schedules.reschedule(true);
			schedules.armRunningEnd();
		}

		// Notify widgets
		new ProfileManager(context).sendVolumeChangedBroadcast();
	}
}
