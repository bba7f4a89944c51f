package ringer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import it.brivivik.volumeace.PermissionActivity;
import it.brivivik.volumeace.VolumeAce;

/**
 * Sets the ringer mode. From API 24 a change to or from silent toggles Do Not Disturb, which
 * AudioManager refuses (with a SecurityException) unless the app has notification policy access;
 * such a change is not attempted, and the user is sent to grant the access instead.
 */
public class RingerModeApplier {

    public RingerModeApplier() {
    }

    /**
     * Applies the mode at once, for callers with no screen. When it is refused, VolumeAce is
     * opened with "showRingerModeWarning", which asks for the access from there.
     */
    public RingerModeApplier(Context context, int ringerMode, AudioManager audioManager) {
        if (!setMode(context, ringerMode, audioManager)) {
            Intent intent=new Intent(context, VolumeAce.class);
            intent.putExtra("showRingerModeWarning", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns true when the mode was set. When it is refused, the permission screen is opened
     * (with no "class" extra it returns here when done) and false is returned.
     */
    public boolean apply(Context context, int ringerMode, AudioManager audioManager) {
        if (setMode(context, ringerMode, audioManager))
            return true;
        context.startActivity(new Intent(context, PermissionActivity.class));
        return false;
    }

    private static boolean setMode(Context context, int ringerMode, AudioManager audioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && (ringerMode == AudioManager.RINGER_MODE_SILENT) != (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                && !((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted())
            return false;
        audioManager.setRingerMode(ringerMode);
        return true;
    }
}
