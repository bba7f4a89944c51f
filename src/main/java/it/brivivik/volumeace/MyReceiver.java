/*
 * Handles three broadcasts. After boot it starts LockServicePro when ring lock, media lock or
 * widget updating is on, and if starting the service throws it launches VolumeAce with a
 * "startLockServicePro" extra instead. The cycle and next-profile actions step the ringer mode or
 * the profile, but while a timed profile is active, meaning a stored end time above 0, both open
 * TimedActivity.
 */
package it.brivivik.volumeace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import ringer.RingerModeApplier;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		boolean startLockServicePro;
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		long timedProfileEnd=settings.getLong("timedProfileEnd", 0l);
		boolean timedProfileOn=timedProfileEnd>0;

		if (action==null)
			return;
		switch(action) {
			case Intent.ACTION_BOOT_COMPLETED:
				 startLockServicePro=settings.getBoolean("lock_ring", false)
						|| settings.getBoolean("lock_media", false)
						|| settings.getBoolean("keep_widget_updated", false);

				if (startLockServicePro) {
					try {
						Intent lockServiceProStart=new Intent(context, LockServicePro.class);
                        ContextCompat.startForegroundService(context, lockServiceProStart);
					} catch (Exception e) {
						//The service could not be started here: let the app start it
						Intent foregroundIntent=new Intent(context, VolumeAce.class);
						// Starting an activity from a receiver's context needs
						// FLAG_ACTIVITY_NEW_TASK.
						foregroundIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						foregroundIntent.putExtra("startLockServicePro", true);
                        ContextCompat.startActivity(context, foregroundIntent, null);
					}
				}
				break;
			case "it.brivivik.volumeace.CICLE_MODE":
				//ciclo la modalità sonora
				if (timedProfileOn) {
					Intent timedProfileEndIntent=new Intent(context, TimedActivity.class);
					timedProfileEndIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(timedProfileEndIntent);
				} else {

					AudioManager audman=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					// Ringer modes run silent 0, vibrate 1, normal 2, so adding 1 steps silent to
					// vibrate and vibrate to normal; without a vibrator vibrate is skipped, so
					// silent goes straight to normal.
					int newRingerMode=audman.getRingerMode()+1;
					Vibrator v=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
					// salto la modalità vibrazione se disattivata nel device
					if (!v.hasVibrator() && newRingerMode==AudioManager.RINGER_MODE_VIBRATE)
						newRingerMode++;
					// Past normal the cycle wraps: normal 2 becomes 3, which turns into silent, or
					// into vibrate on Lollipop only.
					if (newRingerMode>AudioManager.RINGER_MODE_NORMAL) {
						if (android.os.Build.VERSION.SDK_INT==Build.VERSION_CODES.LOLLIPOP)
							newRingerMode=AudioManager.RINGER_MODE_VIBRATE;
						else
							newRingerMode=AudioManager.RINGER_MODE_SILENT;
					}
					// While the lock service runs, its stored targets are moved first so its next
					// tick takes the new mode as the locked one instead of restoring the old.
					if (LockServicePro.running) {
						LockServicePro.ringVolume=audman.getStreamVolume(AudioManager.STREAM_RING);
						LockServicePro.mediaVolume=audman.getStreamVolume(AudioManager.STREAM_MUSIC);
						LockServicePro.ringerMode=newRingerMode;
					}

					new RingerModeApplier(context, newRingerMode, audman);

					// Costruisco l'intento per i broadcast receiver
					Intent noti=new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
					// The same intent is re-targeted at each widget provider in turn.
					noti.setClass(context, bWidget.class);
					context.sendBroadcast(noti);
					noti.setClass(context, mWidget.class);
					context.sendBroadcast(noti);
					noti.setClass(context, sWidget.class);
					context.sendBroadcast(noti);
				}
				break;
			case "it.brivivik.volumeace.NEXT_PROFILE":
				if (timedProfileOn) {
					Intent timedProfileEndIntent=new Intent(context, TimedActivity.class);
					timedProfileEndIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(timedProfileEndIntent);
				} else {
					ProfileManager pm=new ProfileManager(context);
					pm.applyNextProfile(context);
				}
				break;
		}

	}
}
