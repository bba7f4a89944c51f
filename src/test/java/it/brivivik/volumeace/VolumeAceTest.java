package it.brivivik.volumeace;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import display.ScreenMetrics;
import ui.VolumeView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VolumeAceTest {
    private AudioManager audio;
    private VolumeAce activity;
    private VolumeView volumeView;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        activity = Robolectric.buildActivity(VolumeAce.class).setup().visible().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof VolumeView) volumeView = (VolumeView) content.getChildAt(i);
    }

    private void touch(int action, float x, float y) {
        volumeView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void touchingTheMediaBarSetsTheMusicVolume() {
        ScreenMetrics metrics = new ScreenMetrics(activity);
        float y = (102f + 98f * 2 + 20f) * metrics.verticalScale;
        touch(MotionEvent.ACTION_DOWN, (80f + 318f) * metrics.scale, y);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(MotionEvent.ACTION_MOVE, (80f + 318f / 15f * 5f) * metrics.scale, y);
        touch(MotionEvent.ACTION_UP, (80f + 318f / 15f * 5f) * metrics.scale, y);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void ringerModeButtonsSetTheRingerMode() {
        // The silent, normal and vibrate buttons share the mode panel's top margin, left to right.
        List<ImageButton> modeButtons = new ArrayList<>();
        int panelTop = (int) (677f * new ScreenMetrics(activity).verticalScale);
        for (int i = 0; i < volumeView.getChildCount(); i++) {
            View child = volumeView.getChildAt(i);
            if (child instanceof ImageButton && ((RelativeLayout.LayoutParams) child.getLayoutParams()).topMargin == panelTop)
                modeButtons.add((ImageButton) child);
        }
        assertEquals(3, modeButtons.size());
        modeButtons.get(2).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        modeButtons.get(0).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        modeButtons.get(1).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void menuButtonOpensTheSmallMenu() {
        assertEquals(View.GONE, activity.findViewById(11).getVisibility());
        activity.findViewById(R.id.openmenu).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(11).getVisibility());
    }
}
