/*
 * Turns the current level of six audio streams into a step from 0 to 7 and shows each step as an
 * image in a RemoteViews, taken from a themed resource array. applyBarTheme and
 * applyVerticalBarTheme differ only in the outer theme array and the six view IDs, and both call
 * getLevel once per stream. getFraction gives a stream's volume as a fraction of its maximum
 * instead.
 */
package it.brivivik.volumeace;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.widget.RemoteViews;

class VolumeBarHelper {
    Context context;
    AudioManager audioManager;

    private int mapRange(float value, float min, float max, float newMin, float newMax) {
        // Linear map with a truncating cast, e.g. 4 on the range 1..7 onto 0..7 gives (3/6)*7 =
        // 3.5, which becomes 3.
        return (int)(((value - min)/(max - min))*(newMax - newMin) + newMin);
    }

    int getLevel(int stream) {
        int num=0;

        // From API 28 the alarm and voice-call streams are mapped from their reported minimum, so
        // their lowest level shows as step 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (stream == AudioManager.STREAM_ALARM || stream == AudioManager.STREAM_VOICE_CALL))
            num = mapRange(audioManager.getStreamVolume(stream), audioManager.getStreamMinVolume(stream), audioManager.getStreamMaxVolume(stream), 0f, 7f);
        else {
            // Streams with more than seven steps add 0.6 before truncating, e.g. volume 8 of 15
            // gives 3.73 + 0.6 = 4.33, step 4. With seven or fewer steps, e.g. 3 of 7, the result
            // is exact.
            if (audioManager.getStreamMaxVolume(stream) > 7)
                num = (int) ((7.0f / audioManager.getStreamMaxVolume(stream)) * audioManager.getStreamVolume(stream) + 0.6f);
            else
                num = (int) ((7.0f / audioManager.getStreamMaxVolume(stream)) * audioManager.getStreamVolume(stream));
        }

        // Clamping keeps the step a valid index from 0 to 7 into the theme's image array.
        if (num<0)
            num=0;
        if (num>7)
            num=7;
        return num;
    }

    float getFraction(int stream) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (stream == AudioManager.STREAM_ALARM || stream == AudioManager.STREAM_VOICE_CALL))
            return (audioManager.getStreamVolume(stream)-1f)/(audioManager.getStreamMaxVolume(stream)-1f);
        else
            return (audioManager.getStreamVolume(stream)*1.0f)/audioManager.getStreamMaxVolume(stream);
    }

    void applyBarTheme(RemoteViews remoteViews, int theme) {
        TypedArray ta = context.getResources().obtainTypedArray(R.array.arrOThemes);
        // theme picks a nested typed array whose images are indexed by step 0 to 7, read once per
        // stream below.
        int resId = ta.getResourceId(theme, 0);
        TypedArray files = context.getResources().obtainTypedArray(resId);

        remoteViews.setImageViewResource(R.id.bar00,files.getResourceId(getLevel(AudioManager.STREAM_RING),0));
        remoteViews.setImageViewResource(R.id.bar01,files.getResourceId(getLevel(AudioManager.STREAM_NOTIFICATION),0));
        remoteViews.setImageViewResource(R.id.bar02,files.getResourceId(getLevel(AudioManager.STREAM_MUSIC),0));
        remoteViews.setImageViewResource(R.id.bar03,files.getResourceId(getLevel(AudioManager.STREAM_ALARM),0));
        remoteViews.setImageViewResource(R.id.bar04,files.getResourceId(getLevel(AudioManager.STREAM_VOICE_CALL),0));
        remoteViews.setImageViewResource(R.id.bar05,files.getResourceId(getLevel(AudioManager.STREAM_SYSTEM),0));
        // Both arrays are recycled only after the last getResourceId call, since a recycled
        // TypedArray must not be read.
        ta.recycle();
        files.recycle();
    }

    void applyVerticalBarTheme(RemoteViews remoteViews, int theme) {
        TypedArray ta = context.getResources().obtainTypedArray(R.array.arrVThemes);
        int resId = ta.getResourceId(theme, 0);
        TypedArray files = context.getResources().obtainTypedArray(resId);

        remoteViews.setImageViewResource(R.id.barv0,files.getResourceId(getLevel(AudioManager.STREAM_RING),0));
        remoteViews.setImageViewResource(R.id.barv1,files.getResourceId(getLevel(AudioManager.STREAM_NOTIFICATION),0));
        remoteViews.setImageViewResource(R.id.barv2,files.getResourceId(getLevel(AudioManager.STREAM_MUSIC),0));
        remoteViews.setImageViewResource(R.id.barv3,files.getResourceId(getLevel(AudioManager.STREAM_ALARM),0));
        remoteViews.setImageViewResource(R.id.barv4,files.getResourceId(getLevel(AudioManager.STREAM_VOICE_CALL),0));
        remoteViews.setImageViewResource(R.id.barv5,files.getResourceId(getLevel(AudioManager.STREAM_SYSTEM),0));
        ta.recycle();
        files.recycle();
    }

    VolumeBarHelper(Context context) {	// Constructor
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.context = context;
    }
}
