/*
 * Switches the volume profile when a headset is plugged or unplugged, mirroring DockingReceiver.
 * It uses a shared instance with a one-shot skip flag and keeps the last plug state in default
 * shared preferences under HPState. On plug it saves the current profile as a temporary one; on
 * unplug it applies a pending SchedulerToSet profile or else restores the saved one.
 */
package it.brivivik.volumeace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class HeadPlugReceiver extends BroadcastReceiver {
	
	private static HeadPlugReceiver instance;
	private boolean skipNext;

	public static HeadPlugReceiver getInstance() {
		if (instance==null)
			instance = new HeadPlugReceiver();
		return instance;
	}
	
	public void setSkipNext() {
		skipNext=true;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!skipNext) {
			// This method is called when the BroadcastReceiver is receiving
			// an Intent broadcast.
			if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				// Gives -1 when the extra is missing; unless -1 is already stored, that value is
				// handled as a plug.
				int plugState = intent.getIntExtra("state", -1);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// With the default 0, the first unplug seen is ignored until a plug state has been
				// stored.
				if (prefs.getInt("HPState", 0) == plugState) return;
				SharedPreferences.Editor prefsWrite = prefs.edit();
				prefsWrite.putInt("HPState", plugState);
				ProfileManager pm = new ProfileManager(context);
				String currentProfile = pm.getCurrentProfile();
				// Only 0 counts as unplugged. Any other value, -1 included, applies the headphones
				// profile.
				if (plugState==0) {
					String schedProf = prefs.getString("SchedulerToSet", "");
					if (schedProf.length()>0) {
						pm.applyProfile(schedProf);
						prefsWrite.putString("SchedulerToSet", "");
					} else {
						pm.restoreTempProfile();
					}
				} else {
					// The profile in effect before plugging is kept so that the unplug can restore
					// it.
					pm.saveTempProfile(currentProfile);
					String targetProfile = pm.getHeadphonesPlug();
					pm.applyProfile(targetProfile);
				}
				prefsWrite.commit();
			}
		} else {
			skipNext=false;
		}
	}
	
}
