/*
 * Keeps the ring and media volumes fixed while it runs. Each start reads which streams to lock
 * from preferences, records their current volumes and posts a VolumeLocker on a handler to run two
 * seconds later. Destroying the service removes that pending runnable and clears the static
 * running flag.
 */
package it.brivivik.volumeace;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class LockService extends Service 
{
	AudioManager audioManager;
	Handler handler;
	
	boolean lockRing;
	boolean lockMedia;
	
	/**
	 * Stream volumes as they stood when the service was last started.
	 */
	int ringVolume;
	int musicVolume;
	
	/**
	 * Static, so other code can check the state without a service instance.
	 */
	public static boolean running = false;

	//volume locker runnable
	private VolumeLocker volumeLocker = new VolumeLocker(this);
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();	
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		handler.removeCallbacks(volumeLocker);
		handler = null;
		
		running = false;
	}
	
	/**
	 * Runs for every start request, so a repeated start re-reads preferences, re-records both
	 * volumes and replaces the handler.
	 */
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
				
		//get the preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		lockRing = prefs.getBoolean("lock_ring", false);
		lockMedia = prefs.getBoolean("lock_media", false);
		
		//connect audio manager
    	audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	
    	//get ringer and media volume
    	ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);        
        
        //make handler
        handler = new Handler();
        //run locker in 2 seconds
        handler.postDelayed(volumeLocker, 2000);
	
        running = true;
	}
}
