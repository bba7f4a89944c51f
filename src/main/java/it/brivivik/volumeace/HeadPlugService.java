/*
 * Keeps the app in the foreground with a notification naming the configured plug automations, and
 * keeps the shared HeadPlugReceiver registered for headset plug broadcasts for as long as the
 * service lives. onCreate builds the notification, goes foreground, then registers the receiver;
 * onDestroy unregisters that same singleton instance.
 */
package it.brivivik.volumeace;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class HeadPlugService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context ctx=getApplicationContext();
        ProfileManager pm=new ProfileManager(this);
        //Setup as foreground service
        StringBuilder builder=new StringBuilder();
        // Each plug setting other than "- None -" adds its label, with "/" only between labels;
        // with headphones and car set, the text is the headphones label, "/", then the car label.
        if (!pm.getHeadphonesPlug().equals("- None -")) {
            builder.append(getString(R.string.dock_headphones));
        }
        if (!pm.getDockPlug().equals("- None -")) {
            if (builder.length()>0)
                builder.append("/");
            builder.append(getString(R.string.dock_desk));
        }
        if (!pm.getCarPlug().equals("- None -")) {
            if (builder.length()>0)
                builder.append("/");
            builder.append(getString(R.string.dock_car));
        }
        new NotificationChannelContext(ctx, "VA01");
        NotificationCompat.Builder cBuilder=new NotificationCompat.Builder(this, "VA01");
        cBuilder.setContentTitle(getString(R.string.dock_automations));
        cBuilder.setContentText(builder.toString());
        cBuilder.setSmallIcon(R.drawable.ico_w_plug);
        cBuilder.setSound(null);
        // Before Android O priority is set per notification; from O on it comes from the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            cBuilder.setPriority(Notification.PRIORITY_MIN);
        Notification notification=cBuilder.build();

        startForeground(1, notification);

        //Register receiver for headphone plug events
        Intent stickyIntent=registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Registering with a null receiver just returns the current sticky headset intent; when
        // one exists, registering the real receiver would deliver it again at once, so the
        // receiver is told to ignore its next event.
        if (stickyIntent!=null) {
            HeadPlugReceiver.getInstance().setSkipNext();
        }
        try {
            registerReceiver(HeadPlugReceiver.getInstance(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } catch (IllegalArgumentException e) {
            //Ignored: the receiver state does not allow the registration
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY makes the system recreate the service after killing it, and onCreate then
        // registers the receiver again.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(HeadPlugReceiver.getInstance());
        } catch (IllegalArgumentException e) {
            //Ignored: the receiver was not registered
        }
        super.onDestroy();

    }
}
