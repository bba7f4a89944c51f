/*
 * Tests the knob screens: MainKnobActivity with its stream gauges, knob, ringer buttons and menu,
 * and the single-stream KnobActivity opened with a stream extra. Views are found by the drawable
 * resource they show or by the stream number set as their tag, and the knob is driven by synthetic
 * touch events given in units of its radius. Native graphics and a fixed 360 by 640 dp screen make
 * drawn bitmaps real, so several tests read pixel colours and alphas at fractional positions.
 * Notification policy access is granted up front so ringer-mode changes are not refused.
 */
package it.brivivik.volumeace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KnobTest {
    private Application app;
    private AudioManager audio;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    private MainKnobActivity knobScreen() {
        // visible() attaches the window so views get real sizes, which turn() needs to turn radii
        // into pixels.
        return Robolectric.buildActivity(MainKnobActivity.class).setup().visible().get();
    }

    /** The ImageView under v that shows drawable res. */
    private static ImageView icon(View v, int res) {
        try {
            // Non-image views fail the cast and drawables not made from a resource fail the
            // lookup; both throw RuntimeException, which counts as no match and the search goes on
            // to children.
            if (shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return (ImageView) v;
        } catch (RuntimeException notAResourceIcon) {
        }
        if (v instanceof ViewGroup) {
            // Depth first; the first match in child order wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = icon(((ViewGroup) v).getChildAt(i), res);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ImageView icon(Activity a, int res) {
        return icon(a.getWindow().getDecorView(), res);
    }

    /** The ringer button under the icon of that mode (the icon sits over it with the same place). */
    private static View ringerButton(Activity a, int iconRes) {
        View icon = icon(a, iconRes);
        ViewGroup parent = (ViewGroup) icon.getParent();
        // Relies on layout order: the button is the sibling directly before its icon.
        return parent.getChildAt(parent.indexOfChild(icon) - 1);
    }

    /** Touches the knob down at (fx, fy), moves to (tx, ty) and lets go there; in radii of the knob. */
    private static void turn(Activity a, float fx, float fy, float tx, float ty) {
        View knob = a.findViewById(R.id.knob1);
        // One radius in pixels; positions are scaled by it, so (1, 0) is the top centre and (2, 2)
        // the lower right corner of the knob's box.
        float r = knob.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // All three events carry the same time stamps.
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx * r, fy * r, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, tx * r, ty * r, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, tx * r, ty * r, 0));
    }

    private static int pixel(ImageView v, float x, float y) {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        // x and y are fractions of the bitmap, so (0.5, 0.5) is its centre; the cast to int
        // truncates to a pixel.
        return b.getPixel((int) (x * b.getWidth()), (int) (y * b.getHeight()));
    }

    @Test
    public void knobButtonSwitchesToKnobScreenAndSettingsIconBack() {
        VolumeAce bars = Robolectric.buildActivity(VolumeAce.class).setup().get();
        icon(bars, R.drawable.ico_w_knobview).performClick();
        // The getInt default is the opposite value, so a key that was never written fails the
        // check.
        assertEquals(1, prefs.getInt("layoutView", 0));
        assertEquals(MainKnobActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The app now opens on the knob screen.
        VolumeAce next = Robolectric.buildActivity(VolumeAce.class).create().get();
        assertTrue(next.isFinishing());
        assertEquals(MainKnobActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        MainKnobActivity knob = knobScreen();
        icon(knob, R.drawable.main_settings).performClick();
        assertEquals(0, prefs.getInt("layoutView", 1));
        assertEquals(VolumeAce.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(knob.isFinishing());
    }

    @Test
    public void tappedStreamIsSetByTurningTheKnob() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        MainKnobActivity knob = knobScreen();
        View root = knob.getWindow().getDecorView();
        // Gauges carry their AudioManager stream number as tag, so findViewWithTag finds the music
        // gauge.
        root.findViewWithTag(AudioManager.STREAM_MUSIC).performClick();
        assertEquals(knob.getString(R.string.volume_music), ((TextView) knob.findViewById(R.id.textViewName)).getText().toString());
        // Music has no tone to pick.
        assertEquals(View.GONE, icon(knob, R.drawable.ico_w_settone).getVisibility());
        // From the top of the knob to its lower right end: the stream's maximum.
        turn(knob, 1f, 0f, 2f, 2f);
        // The stream itself, not only the display, must reach its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void knobRulesRingLeavesSilentAndAlarmRunsFromItsMinimum() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
        MainKnobActivity knob = knobScreen();
        // With no gauge tapped the knob sets ring; a touch released at the top without moving is
        // enough to take the ringer out of silent.
        turn(knob, 1f, 0f, 1f, 0f);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // On Android P and later the knob counts from the stream's minimum (0 here): level 4 of 7
        // fills 4/7 of the gauge, also after a redraw.
        ImageView alarm = knob.getWindow().getDecorView().findViewWithTag(AudioManager.STREAM_ALARM);
        // Selecting alarm redraws its gauge; a ringer-button press then redraws the screen, and
        // sameAs compares pixels, so the gauge must come out identical.
        alarm.performClick();
        Bitmap before = ((BitmapDrawable) alarm.getDrawable()).getBitmap();
        ringerButton(knob, R.drawable.ico_w_vibrate).performClick();
        assertTrue(before.sameAs(((BitmapDrawable) alarm.getDrawable()).getBitmap()));
        // Alpha 0x40 is the faint empty track, as in the theme test, so the fill has not reached
        // this point.
        assertEquals(0x40, Color.alpha(pixel(alarm, 0.77f, 0.23f)));
        // The knob's lower left end (0) sets the minimum.
        turn(knob, 0.4f, 1.6f, 0.4f, 1.6f);
        assertEquals(audio.getStreamMinVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void ringerButtonsSetTheRingerMode() {
        MainKnobActivity knob = knobScreen();
        // The presses run vibrate, silent, then normal, ending back in normal mode.
        ringerButton(knob, R.drawable.ico_w_vibrate).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        ringerButton(knob, R.drawable.ico_w_silent).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        ringerButton(knob, R.drawable.ico_w_normal).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void toneButtonOpensTheRingtonePickerForTheSelectedStreamAndSilentSilencesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A current ringtone is stored so that clearing it can be seen.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        MainKnobActivity knob = knobScreen();
        icon(knob, R.drawable.ico_w_settone).performClick();
        // The picker is started for a result and asks for the ring type because ring is the
        // selected stream.
        Intent picker = shadowOf(knob).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_RINGTONE, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        // A null picked URI, which the picker returns for silent, must clear the ringtone setting.
        shadowOf(knob).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void streamChooserSavesAndShowsTheChosenStreams() {
        MainKnobActivity knob = knobScreen();
        icon(knob, R.drawable.ic_menu_view).performClick();
        // Idled so the dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Row 1 is the notification stream, off by default; row 0 the ring stream, selected.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The second click turns ring off, so the saved flags start with 0 and have 1 in the
        // notification place.
        list.performItemClick(list.getChildAt(0), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One flag per dialog row in row order, joined by commas.
        assertEquals("0,1,1,1,1,0,0", prefs.getString("streamActive", ""));
        View root = knob.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewWithTag(AudioManager.STREAM_NOTIFICATION).getVisibility());
        assertEquals(View.GONE, root.findViewWithTag(AudioManager.STREAM_RING).getVisibility());
        // A hidden selection passes to the first stream shown.
        assertEquals(knob.getString(R.string.volume_notification), ((TextView) knob.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ProfileManager profiles = new ProfileManager(app);
        // Two saved profiles give the menu's profile entries something to list.
        profiles.addProfile("Home", "0;5,5,10,5,3,7,10,1,0,0,2,0,0;0;", ">>");
        profiles.addProfile("Work", "0;1,1,1,1,1,1,1,0,0,0,2,0,0;0;", ">>");
        MainKnobActivity knob = knobScreen();
        knob.findViewById(R.id.openmenu).performClick();
        ViewGroup menu = knob.findViewById(R.id.menucontainer);
        // The first menu child asks for a new profile name in a dialog; the next four start the
        // screens below.
        menu.getChildAt(0).performClick();
        assertEquals(knob.getString(R.string.prof_add), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Class<?>[] screens = {Docking.class, SchedulerActivity.class, TimedActivity.class, Preferences.class};
        for (int i = 0; i < screens.length; i++) {
            // Child i + 1 must start screens[i], so a reordered menu fails here.
            menu.getChildAt(i + 1).performClick();
            assertEquals(screens[i].getName(), shadowOf(knob).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void widgetKnobSetsItsStreamTellsWidgetsAndCloses() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // volumeID picks the one stream this knob screen controls.
        Intent start = new Intent(app, KnobActivity.class).putExtra("volumeID", AudioManager.STREAM_ALARM);
        KnobActivity knob = Robolectric.buildActivity(KnobActivity.class, start).setup().visible().get();
        turn(knob, 1f, 0f, 2f, 2f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Counted among every intent the application sent; exactly three must carry the
        // volume-changed action.
        int told = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if ("it.brivivik.volumeace.VOLUME_CHANGED".equals(sent.getAction())) told++;
        assertEquals(3, told);
        // Releasing the knob closes the screen.
        assertTrue(knob.isFinishing());

        // A second screen from the same intent shows a settings icon that opens the full knob
        // screen and closes itself.
        KnobActivity again = Robolectric.buildActivity(KnobActivity.class, start).setup().visible().get();
        icon(again, R.drawable.main_settings).performClick();
        assertEquals(MainKnobActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void gaugesAndRingerHighlightAreDrawnInTheThemeColour() {
        // Entry 1 of widget_colors_theme is the colour expected in the drawings.
        int theme = app.getResources().obtainTypedArray(R.array.widget_colors_theme).getColor(1, 0);
        // Ring at its maximum and music at 0 give one full and one empty gauge.
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        MainKnobActivity knob = knobScreen();
        View root = knob.getWindow().getDecorView();
        // The top of each gauge: full colour on a full stream, a faint track on an empty one.
        assertEquals(theme, pixel(root.findViewWithTag(AudioManager.STREAM_RING), 0.5f, 0.13f));
        assertEquals(0x40, Color.alpha(pixel(root.findViewWithTag(AudioManager.STREAM_MUSIC), 0.5f, 0.13f)));
        // The highlight sits behind the current (normal) ringer mode only.
        int glow = pixel((ImageView) ringerButton(knob, R.drawable.ico_w_normal), 0.5f, 0.5f);
        assertTrue(Color.alpha(glow) > 0x80 && Math.abs(Color.blue(glow) - Color.blue(theme)) < 8);
        // The vibrate button's drawable holds no bitmap, so nothing is drawn behind a mode that is
        // not current.
        assertNull(((BitmapDrawable) ((ImageView) ringerButton(knob, R.drawable.ico_w_vibrate)).getDrawable()).getBitmap());
        // The knob's arc brightens from its start (lower left) to its end (lower right).
        View knobView = knob.findViewById(R.id.knob1);
        // The knob is rendered into a bitmap of its own size so the arc can be sampled.
        Bitmap drawn = Bitmap.createBitmap(knobView.getWidth(), knobView.getHeight(), Bitmap.Config.ARGB_8888);
        knobView.draw(new Canvas(drawn));
        // Samples at 19% and 81% of the width, at the same height, lie near the arc's two ends;
        // the end must be bluer than the start by more than 0x30 and bluer than it is red by more
        // than 0x40.
        int start = drawn.getPixel((int) (0.19f * drawn.getWidth()), (int) (0.68f * drawn.getHeight()));
        int end = drawn.getPixel((int) (0.81f * drawn.getWidth()), (int) (0.68f * drawn.getHeight()));
        assertTrue(Color.blue(end) - Color.blue(start) > 0x30 && Color.blue(end) - Color.red(end) > 0x40);
    }
}
