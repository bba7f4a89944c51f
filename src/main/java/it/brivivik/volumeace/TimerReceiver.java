/*
 * Broadcast receiver that drives timed profile switches without the UI. A restore action or device
 * boot applies the profile saved for restoring and clears the timer keys in shared preferences. A
 * stop action cancels the alarm through AlarmHelper. A start action runs the same setup as
 * TimedActivity.setTimer from the saved defaults. A ten-second partial wake lock keeps the CPU
 * awake while this runs.
 */
package it.brivivik.volumeace;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TimerReceiver extends BroadcastReceiver {
	
	/**
	 * Clearing both seconds and milliseconds puts the end on an exact minute.
	 */
	private long roundToMinute(long etime){
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(etime);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	/**
	 * This does the same as TimedActivity.setTimer using only the saved defaults. It needs at
	 * least one profile besides the active one; without one no timer is started.
	 */
	public void startTimer(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		//Carico i valori salvati in preferenza
		int milliIncr = 60;
		// 60 is both the default duration and the seconds per minute. Example: 30 minutes gives 30
		// × 1000 × 60 = 1,800,000 ms.
		int minutes = prefs.getInt("timerDefValue", milliIncr);
		String selectedProf = prefs.getString("timerDefProfile", "");
		
		long tempoFine = System.currentTimeMillis();
		tempoFine = tempoFine+(minutes*1000*milliIncr);
		
		long roundTime = roundToMinute(tempoFine);
		
		ProfileManager profileStore = new ProfileManager(context);
		String activeProfile= profileStore.getCurrentProfile();

		//Rimuovo dalla lista il profilo attivo
		ArrayList<String> profileList = profileStore.getProfileList();
		profileList.remove(activeProfile);
		String[] profileNames =  profileList.toArray(new String[profileList.size()]);
		String toWrite;
		
		// Returns before any profile change or preference write.
		if (profileNames.length == 0) return;
		//Di default scrivo il primo profilo se non trovo una preselezione
		toWrite = profileNames[0];
		
		//Controllo le preselezioni
		if (!selectedProf.equals("")){
			for(int i=0; i<profileNames.length; i++){
				if (profileNames[i].equals(selectedProf)){
					toWrite = profileNames[i];
					break;
				}
			}
		} else {
			
			if (profileNames.length>0 && activeProfile.equals(profileNames[0])){
				if (profileNames.length>1){
					toWrite = profileNames[1];
				} 
			} 
			
		}
			
		profileStore.saveTempProfile(activeProfile);
		profileStore.applyProfile(toWrite);
		
		editor.putString("timerProfile", toWrite);
		editor.putString("timerPtoRestore",activeProfile);
		
		editor.putLong("timedProfileEnd", roundTime);
		// commit writes synchronously, so the keys are stored before the alarm is scheduled.
		editor.commit();
		
		AlarmHelper ah = new AlarmHelper();
		
		ah.scheduleTimerRestore(context,roundTime);
		ah.showTimedNotification(context, roundTime, toWrite, activeProfile);
		
		
	}
	
	public void stopTimer(Context context){
		
		Intent resultIntent = new Intent();
		
		resultIntent.putExtra("closeParent", false);
		AlarmHelper ah = new AlarmHelper();
		ah.cancelTimer(context);
		
		
	}
	
	@Override
    public void onReceive(Context context, Intent intent ) {
        
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VA:Wakelock");
		// The timeout releases the lock even if the work below throws before the release.
		wl.acquire(10000);
		
		if( intent != null){
			
			String action = intent.getAction();
       
			// On boot the timer is ended and the saved profile applied right away; no new alarm is
			// scheduled.
			if (action.equals("it.brivivik.volumeace.RESTORE_PROFILE") || action.equals(Intent.ACTION_BOOT_COMPLETED)){
		           		   
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
	
				ProfileManager profileStore = new ProfileManager(context);
				
				String ptoRestore = prefs.getString("timerPtoRestore", null);
				// A null value means the key was never written; in that case the profile saved by
				// saveTempProfile is restored instead.
				if (ptoRestore != null){
					profileStore.applyProfile(ptoRestore);
				} else {
					profileStore.restoreTempProfile();
				}
				
				//Cancello la notifica
		    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    	nm.cancel(12);
		    	
				// A zero end time makes TimedActivity's check above 10000 stop treating a timer as
				// running.
				editor.putLong("timedProfileEnd", 0);
				editor.putString("timerProfile", "");
				editor.putString("timerPtoRestore", "");
				editor.commit();
				
			}
			
			//Se il segnale proviene dal timer
			if (action.equals("it.brivivik.volumeace.TIMED_STOP")){
				
				stopTimer(context);
				
			} else if (action.equals("it.brivivik.volumeace.TIMED_START")){
				
				startTimer(context);
				
			}
        
		}
	    
        wl.release();
        	
        
	}
}
