/*
 * Foreground service that keeps DockingReceiver registered for dock events while it runs. onCreate
 * registers the shared receiver and onDestroy unregisters it. onStartCommand posts an ongoing
 * notification that lists which triggers have a profile, and asks to be restarted if the service
 * is killed.
 */
package it.brivivik.volumeace;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

/**
 * The service that actually performs the receiver registration for the dock docking and undocking events.
 */
public class DockingService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
        super.onCreate();

		// A null receiver returns the current sticky dock broadcast without registering anything.
		// If one exists, registering the real receiver would replay it, so the receiver is told to
		// skip that one delivery.
		if (registerReceiver(null, new IntentFilter("android.intent.action.DOCK_EVENT"))!=null)
			DockingReceiver.getInstance().setSkipNext();
		registerReceiver(DockingReceiver.getInstance(), new IntentFilter("android.intent.action.DOCK_EVENT"));
	}

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. That exception is ignored so the service still finishes being destroyed.
			unregisterReceiver(DockingReceiver.getInstance());
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		}
        super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String text = "";
		ProfileManager profiles = new ProfileManager(this);
		// Each trigger whose saved value is not "- None -" adds its label, joined by "/". With
		// headphones and car set, the text is those two labels separated by one slash.
		if (!profiles.getHeadphonesPlug().equals("- None -"))
			text+=getString(R.string.dock_headphones);
		if (!profiles.getDockPlug().equals("- None -")) {
			if (text.length()>0)
				text+="/";
			text+=getString(R.string.dock_desk);
		}
		if (!profiles.getCarPlug().equals("- None -")) {
			if (text.length()>0)
				text+="/";
			text+=getString(R.string.dock_car);
		}
		// The object is not kept; the builder below uses the same VA01 channel id.
		new NotificationChannelContext(getApplicationContext(), "VA01");
        androidx.core.app.NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(DockingService.this, "VA01");
        builder.setContentTitle(getString(R.string.dock_automations));
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ico_w_plug);
        builder.setSound(null);

        // Before Android 8 the priority is set on the notification itself; from 8 on, the channel
        // governs it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            builder.setPriority(Notification.PRIORITY_MIN);

        // Must follow soon after startForegroundService from Docking. Id 1 identifies the ongoing
        // notification.
        startForeground(1, builder.build());
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receiver again.
        return START_STICKY;
	}

}
