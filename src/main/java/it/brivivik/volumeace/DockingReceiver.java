/*
 * Switches the volume profile when the device docks or undocks. DockingService registers one
 * shared instance, and the last dock state is kept in default shared preferences so that a
 * repeated broadcast with the same state does nothing. Docking saves the current profile as a
 * temporary one and applies the car or desk profile. Undocking applies a pending SchedulerToSet
 * profile if there is one, or else restores the saved profile.
 */
package it.brivivik.volumeace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DockingReceiver extends BroadcastReceiver {
	
	/**
	 * Created lazily with no locking. DockingService registers and unregisters this same object.
	 */
	private static DockingReceiver instance;
	/**
	 * Set when a dock broadcast is already sticky at registration, so the replay delivered on
	 * register is ignored once.
	 */
	private boolean skipNext;

	public static DockingReceiver getInstance() {
		if (instance==null)
			instance = new DockingReceiver();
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
			if (intent.getAction().equals("android.intent.action.DOCK_EVENT")) {
				int dockState = intent.getExtras().getInt("android.intent.extra.DOCK_STATE");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Returns before edit, so nothing is written when the state is unchanged. With no
				// stored state, the default 0 matches the undocked value, so an undock is ignored
				// until some other state has been stored.
				if (prefs.getInt("DockState", 0) == dockState) return;
				SharedPreferences.Editor prefsWrite = prefs.edit();
				prefsWrite.putInt("DockState", dockState);
				ProfileManager pm = new ProfileManager(context);
				String currentProfile = pm.getCurrentProfile();
				String targetProfile;
				// Any other state falls through the switch without applying a profile, but the new
				// state is still stored.
				switch (dockState) {
				case Intent.EXTRA_DOCK_STATE_CAR:
					pm.saveTempProfile(currentProfile);
					targetProfile = pm.getCarPlug();
					pm.applyProfile(targetProfile);
					break;
				case Intent.EXTRA_DOCK_STATE_DESK:
				case Intent.EXTRA_DOCK_STATE_LE_DESK:
				case Intent.EXTRA_DOCK_STATE_HE_DESK:
					pm.saveTempProfile(currentProfile);
					targetProfile = pm.getDockPlug();
					pm.applyProfile(targetProfile);
					break;
				case Intent.EXTRA_DOCK_STATE_UNDOCKED:
					// A non-empty SchedulerToSet value takes precedence over the saved temporary
					// profile and is cleared after it is applied.
					targetProfile = prefs.getString("SchedulerToSet", "");
					if (targetProfile.length()>0) {
						pm.applyProfile(targetProfile);
						prefsWrite.putString("SchedulerToSet", "");
					} else {
						pm.restoreTempProfile();
					}
				}
				// The new state and any cleared key are written together, synchronously.
				prefsWrite.commit();
			}
		} else {
			// Clears the flag, so only the one broadcast after setSkipNext is ignored.
			skipNext=false;
		}
	}
	
}
