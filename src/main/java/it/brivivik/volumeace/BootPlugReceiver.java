package it.brivivik.volumeace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Enabled by Docking while headphones have a profile: restarts the headphone listener after boot.
 */
public class BootPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            try {
                ContextCompat.startForegroundService(context, new Intent(context, HeadPlugService.class));
            } catch (Exception e) { }
        }
    }
}
