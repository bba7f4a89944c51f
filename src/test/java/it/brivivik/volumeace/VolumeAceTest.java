/*
 * Robolectric tests that drive the VolumeAce screen and its companion screens on a fixed screen
 * configuration, then check the shared AudioManager, system settings or view state. Before each
 * test, start() grants notification-policy access, builds a visible VolumeAce and finds its
 * VolumeView. touch() and touchBar() feed that view MotionEvents at design-pixel positions scaled
 * by ScreenMetrics. The profile helpers save the current levels through an add-profile dialog and
 * later reapply them by tapping a row in a fresh ProfileActivity, so profiles made on VolumeAce
 * and on MainKnobActivity can be checked against each other.
 */
package it.brivivik.volumeace;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import display.ScreenMetrics;
import ui.VolumeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed 360x640dp xhdpi qualifiers keep ScreenMetrics, and so every computed touch point and
 * margin, the same on each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VolumeAceTest {
    private AudioManager audio;
    private VolumeAce activity;
    /**
     * Stays null when no direct child of the content view is a VolumeView, and touch() would then
     * throw a NullPointerException.
     */
    private VolumeView volumeView;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        activity = Robolectric.buildActivity(VolumeAce.class).setup().visible().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of android.R.id.content are scanned; if several were VolumeViews,
        // the last one would win.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof VolumeView) volumeView = (VolumeView) content.getChildAt(i);
    }

    private void touch(int action, float x, float y) {
        // The event goes straight to VolumeView rather than through the window, with a down time
        // of 0 and no meta keys.
        volumeView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void touchingTheMediaBarSetsTheMusicVolume() {
        ScreenMetrics metrics = new ScreenMetrics(activity);
        // Row 2 of the bar list: 102 + 2 × 98 + 20 = 318 design pixels, scaled by the vertical
        // factor, so the touch lands inside the media row.
        float y = (102f + 98f * 2 + 20f) * metrics.verticalScale;
        // The bar starts at x 80 and is 318 long, so 398 is its right end, and a press there must
        // give the stream's maximum.
        touch(MotionEvent.ACTION_DOWN, (80f + 318f) * metrics.scale, y);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 318 / 15 × 5 = 106, so x is 186 design pixels, five fifteenths along the bar; the 15 is
        // the music step count the test assumes, which is why level 5 is expected.
        touch(MotionEvent.ACTION_MOVE, (80f + 318f / 15f * 5f) * metrics.scale, y);
        touch(MotionEvent.ACTION_UP, (80f + 318f / 15f * 5f) * metrics.scale, y);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Touches bar row `row` at the step for `level` and lets go. */
    private void touchBar(int row, int level, int max) {
        ScreenMetrics metrics = new ScreenMetrics(activity);
        // For example, with row 3, level 4 and a max of 7, x is 80 + 318 / 7 × 4 ≈ 261.7 and y is
        // 102 + 294 + 20 = 416 before scaling.
        float x = (80f + 318f / max * level) * metrics.scale, y = (102f + 98f * row + 20f) * metrics.verticalScale;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Opens the add-profile dialog through `menuItem`, types the name and confirms. */
    private void addProfile(View.OnClickListener menuItem, String name) {
        // The listener gets a null View, so it must not depend on its argument.
        menuItem.onClick(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirm posted to the main looper before the caller checks the
        // profile button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String profileButton(Activity screen) {
        return ((TextView) screen.findViewById(R.id.profilebutton)).getText().toString();
    }

    /** Taps the row of that profile in a new list, after checking its alarm and call bar levels. */
    private void applyFromList(String name, int alarmLevel, int callLevel) {
        ProfileActivity list = Robolectric.buildActivity(ProfileActivity.class).setup().visible().get();
        ListView lv = list.getListView();
        // Office is taken as the first row and Gym as the second, which holds only while these two
        // profiles fill the list.
        int row = name.equals("Office") ? 0 : 1;
        // The array maps a level to its bar drawable, so matching resource ids proves that each
        // bar shows the expected level.
        TypedArray levels = list.getResources().obtainTypedArray(R.array.bars_o_blue);
        ImageView alarm = lv.getChildAt(row).findViewById(R.id.bar03), call = lv.getChildAt(row).findViewById(R.id.bar04);
        assertEquals(levels.getResourceId(alarmLevel, 0), shadowOf(alarm.getDrawable()).getCreatedFromResId());
        assertEquals(levels.getResourceId(callLevel, 0), shadowOf(call.getDrawable()).getCreatedFromResId());
        lv.performItemClick(lv.getChildAt(row), row, row);
        assertTrue(list.isFinishing());
    }

    @Test
    public void alarmAndCallLevelsComeBackExactlyFromProfilesOfBothScreens() {
        int alarmMax = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int callMax = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Rows 3 and 4 of the main screen are the alarm and call bars, so Office is saved with
        // alarm 4 and call 3.
        touchBar(3, 4, alarmMax);
        touchBar(4, 3, callMax);
        addProfile(activity::startAddprofile, "Office");
        assertEquals("Office", profileButton(activity));

        // These levels are set directly on AudioManager so that Gym, saved from the knob screen,
        // differs from Office.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        MainKnobActivity knob = Robolectric.buildActivity(MainKnobActivity.class).setup().visible().get();
        // The knob screen tags its stream selectors with the stream constant; selecting alarm
        // makes knob1 show "level / max" for that stream.
        knob.getWindow().getDecorView().findViewWithTag(AudioManager.STREAM_ALARM).performClick();
        assertEquals("2 / " + alarmMax, ReflectionHelpers.getField(knob.findViewById(R.id.knob1), "label"));
        addProfile(knob::startAddprofile, "Gym");
        assertEquals("Gym", profileButton(knob));

        applyFromList("Office", 4, 3);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // A new VolumeAce is built to read the current profile after Office was applied from the
        // list.
        activity = Robolectric.buildActivity(VolumeAce.class).setup().get();
        assertEquals("Office", profileButton(activity));
        applyFromList("Gym", 2, 1);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals("Gym", profileButton(Robolectric.buildActivity(MainKnobActivity.class).setup().get()));
    }

    @Test
    public void ringerModeButtonsSetTheRingerMode() {
        // The silent, normal and vibrate buttons share the mode panel's top margin, left to right.
        List<ImageButton> modeButtons = new ArrayList<>();
        // Cast to int so that it can equal the integer topMargin; if the view rounded differently,
        // no button would match and the size check would fail.
        int panelTop = (int) (677f * new ScreenMetrics(activity).verticalScale);
        for (int i = 0; i < volumeView.getChildCount(); i++) {
            View child = volumeView.getChildAt(i);
            if (child instanceof ImageButton && ((RelativeLayout.LayoutParams) child.getLayoutParams()).topMargin == panelTop)
                modeButtons.add((ImageButton) child);
        }
        assertEquals(3, modeButtons.size());
        // Vibrate is pressed first, so each later press changes the mode and proves its own
        // effect.
        modeButtons.get(2).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        modeButtons.get(0).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        modeButtons.get(1).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void silentPickedInTheTonePickerSilencesTheRingtone() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A non-null ringtone is set first, so a null value afterwards can only come from the
        // picker result.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        // The view with id 1 is the tone button; the next lines check that it starts the system
        // ringtone picker for a result.
        activity.findViewById(1).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A null picked URI is how the ringtone picker reports that Silent was chosen.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuButtonOpensTheSmallMenu() {
        // The view with id 11 is the small menu, which stays GONE until the menu button is
        // pressed.
        assertEquals(View.GONE, activity.findViewById(11).getVisibility());
        activity.findViewById(R.id.openmenu).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(11).getVisibility());
    }
}
