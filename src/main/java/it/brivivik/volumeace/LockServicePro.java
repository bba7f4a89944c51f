/*
 * Runs in the foreground and polls AudioManager every 2.5 seconds. With the ring lock on, any
 * outside change to the ringer mode or ring volume is put back to the stored value, and the media
 * lock does the same for music volume; with keep_widget_updated on, unlocked changes are adopted
 * instead, four more streams are followed, and any adopted change sends VOLUME_CHANGED to the
 * three widget providers. onStartCommand snapshots the current values and starts the poll,
 * onDestroy stops it. The static flags and stored values are shared with other classes, which can
 * move the locked targets before changing audio themselves.
 */
package it.brivivik.volumeace;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import ringer.RingerModeApplier;

public class LockServicePro extends Service {

	/**
	 * Set in onCreate and cleared in onDestroy; MyReceiver reads it to decide whether to update
	 * the stored targets.
	 */
	public static boolean running;
	/**
	 * While true each tick skips every check but still reschedules itself; onStartCommand and
	 * onDestroy reset it to false.
	 */
	public static boolean paused;
    private SharedPreferences prefs;
    private AudioManager audioManager;
    private Handler handler;
    private boolean lockRing;
    private boolean lockMedia;

    private boolean keepWidgetUpdated;

    /**
     * Also used as the foreground notification id, which startForeground requires to be non-zero.
     */
    private int titleRes=R.string.lock_volume;

    /**
     * Stored targets: the locked values to restore, or the last adopted values when only keeping
     * widgets updated.
     */
    public static int  ringVolume;
    public static int  mediaVolume;
    public static int  ringerMode;
    /**
     * Last seen values of streams that are only mirrored for the widgets, never restored.
     */
    int notificationVolume, alarmVolume, voiceVolume, systemVolume;

    /**
     * One instance, so onDestroy's removeCallbacks cancels exactly what was posted.
     */
    private VolumeWatcher volumeWatcher = new VolumeWatcher();//The runnable


    class VolumeWatcher implements Runnable
    {
        @Override
        public void run()
        {
            boolean toUpdateWidgets = false;

            if (!paused) {//the runnable is always running

                //lock the ringer mode: set the previously locked volume

                int newRingerMode = audioManager.getRingerMode();
                if (newRingerMode != ringerMode) {//a change was made externally
                    // The ring lock also covers the ringer mode, restoring the stored mode through
                    // RingerModeApplier.
                    if (lockRing) {
                        //change back
                        new RingerModeApplier(getApplicationContext(), ringerMode, audioManager);
                    }else{// I care of keeping the widget updated!
                        // With neither lock nor keep_widget_updated the stored value is left as
                        // is, so the difference is seen again on every tick and ignored.
                        if(keepWidgetUpdated){
                            ringerMode = audioManager.getRingerMode();
                            toUpdateWidgets = true;
                        }
                    }
                }

                // VOLUME_RING_MODE------------//
                int newRingVol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                if (ringVolume != newRingVol) {
                    if (lockRing) {
                        //change back
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
                    }else{// I care of keeping the widget updated!
                        if(keepWidgetUpdated){
                            ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                            toUpdateWidgets = true;
                        }
                    }
                }


                // VOLUME_MUSIC_MODE ------------//
                int newMediaVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (mediaVolume != newMediaVol) {
                    if (lockMedia) {
                        //change back
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, 0);
                    }else{
                        if(keepWidgetUpdated){
                            mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            toUpdateWidgets = true;
                        }
                    }
                }

                // These four streams are never restored, only followed for the widgets.
                if(keepWidgetUpdated){
                    //  NOTIF_VOLUME_MODE -----------//
                    if(notificationVolume!= audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)){
                        notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                        toUpdateWidgets = true;
                    }
                    if(alarmVolume!= audioManager.getStreamVolume(AudioManager.STREAM_ALARM)){
                        alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                        toUpdateWidgets = true;
                    }
                    if(voiceVolume!= audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)){
                        voiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        toUpdateWidgets = true;
                    }
                    if(systemVolume!= audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)){
                        systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                        toUpdateWidgets = true;
                    }
                }
            }
            // Restoring a locked value does not set this flag; only adopted changes reach the
            // widgets.
            if(toUpdateWidgets){
                Intent intent=new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
                intent.setClass(getApplicationContext(), bWidget.class);
                sendBroadcast(intent);
                intent.setClass(getApplicationContext(), mWidget.class);
                sendBroadcast(intent);
                intent.setClass(getApplicationContext(), sWidget.class);
                sendBroadcast(intent);
            }
            // Reschedules itself 2500 ms later; onDestroy nulls handler, which ends the chain.
            if (handler!=null)
                handler.postDelayed(this, 2500l);
        }
    };

    private void showNotification() {
        // Flags are re-read here so the notification matches the current settings; with both locks
        // the text is the ringer label, " & ", then the music label.
        lockRing = prefs.getBoolean("lock_ring", false);
        lockMedia = prefs.getBoolean("lock_media", false);
        keepWidgetUpdated = prefs.getBoolean("keep_widget_updated", false);
        CharSequence text;
        CharSequence title;
        StringBuilder builder=new StringBuilder();
        int icon;
        if (lockRing||lockMedia){
            title=getString(R.string.lock_volume);
            if(prefs.getBoolean("lock_ring", false)) builder.append(getString(R.string.volume_ringer));
            if(prefs.getBoolean("lock_ring", false) && prefs.getBoolean("lock_media", false) ) builder.append(" & ");
            if(prefs.getBoolean("lock_media", false) ) builder.append(getString(R.string.volume_music));
            text=builder.toString();
            icon=R.drawable.ic_vlock;
        }else{
            title=getString(R.string.app_name);
            text=getString(R.string.prefs_kwu);
            icon=R.drawable.ic_menu_view;
        }

        CharSequence tickerText = getString(R.string.app_name);
        long when = System.currentTimeMillis();

        Intent notificationIntent = new Intent(this, Preferences.class);
        // Android 12 and later require a PendingIntent to state its mutability.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        new NotificationChannelContext(getApplicationContext(), "VA01");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "VA01");
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setTicker(tickerText);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setWhen(when);
        // Before Android O, lock_notifIcon keeps the default priority instead of the minimum.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !prefs.getBoolean("lock_notifIcon", false))
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);

        Notification notification = notificationBuilder.build();
        // Assignment leaves ongoing as the only flag, so the notification cannot be swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // Called again by every onStartCommand; the same id updates the existing notification.
        startForeground(titleRes, notification);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs=PreferenceManager.getDefaultSharedPreferences(this);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Created on the main thread, so every watcher tick also runs there.
        handler = new Handler();

        running=true;

        this.showNotification();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        stopForeground(true);
        if (handler!=null)
            handler.removeCallbacks(volumeWatcher);
        handler = null;
        running = false;
        paused=false;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lockRing = prefs.getBoolean("lock_ring", false);
        lockMedia = prefs.getBoolean("lock_media", false);
        keepWidgetUpdated = prefs.getBoolean("keep_widget_updated", false);

        // The snapshot is taken before the first post so the first tick compares against the
        // values at start rather than zeros.
        ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        voiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

        ringerMode = audioManager.getRingerMode();

        handler.post(volumeWatcher);
        paused=false;
        this.showNotification();
        // START_STICKY makes the system recreate the service after killing it.
        return Service.START_STICKY;

    }
};
