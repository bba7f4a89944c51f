/*
 * Robolectric tests of the timed profile: choosing a duration and profile in TimedActivity, the
 * alarm and ongoing notification it leaves, and how the earlier profile comes back on alarm,
 * cancel, widget stop or boot. profiles() saves profiles whose ring and music levels encode their
 * index and applies the first, so assertProfileVolumes(0) means the earlier profile is back and
 * (2) means profile C is on. startFromMenu() drives the main screen's timer menu through the digit
 * controls and is the shared starting state for most tests. State is checked in the default
 * preferences (timerProfile, timerPtoRestore, timedProfileEnd and the defaults), in the scheduled
 * alarms and in notification 12.
 */
package it.brivivik.volumeace;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private Application app;
    private AudioManager am;
    private AlarmManager alarms;
    private NotificationManager nm;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** Profiles named as given, ring = 2 + index, music = 4 + index; the first is applied. */
    private void profiles(String... names) {
        ProfileManager pm = new ProfileManager(app);
        for (int i = 0; i < names.length; i++)
            pm.addProfile(names[i], "0;" + (2 + i) + ",3," + (4 + i) + ",3,3,2,0,0,0,1,2,0,0;0;", ">>");
        // Applying the first profile makes it current, so a timer started later has it as the
        // profile to restore.
        pm.applyProfile(names[0]);
    }

    private void assertProfileVolumes(int index) {
        assertEquals(2 + index, am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(4 + index, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private TimedActivity open(Intent intent) {
        // visible() gives the views a real layout, which swipe() needs for positions and sizes.
        TimedActivity t = Robolectric.buildActivity(TimedActivity.class, intent).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        return t;
    }

    private String shown(TimedActivity t) {
        // valueMill and valueCent form the hours and valueDec and valueUnit the minutes; the
        // asserts show buttonPlusMill adds 10 h, a valueCent swipe 1 h and buttonPlusUnit 1 min.
        return "" + ((TextView) t.findViewById(R.id.valueMill)).getText() + ((TextView) t.findViewById(R.id.valueCent)).getText()
                + ":" + ((TextView) t.findViewById(R.id.valueDec)).getText() + ((TextView) t.findViewById(R.id.valueUnit)).getText();
    }

    /** A swipe over a digit column, as the window delivers it: down on the digit, move dy, up. */
    private void swipe(TimedActivity t, int digitId, int dy) {
        View d = t.findViewById(digitId);
        int[] xy = new int[2];
        d.getLocationInWindow(xy);
        float x = xy[0] + d.getWidth() / 2f, y = xy[1] + d.getHeight() / 2f;
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Negative dy moves the finger up; event times 0, 10 and 20 ms keep the gesture in order.
        t.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        t.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Starts a timer from the menu of the main screen: 1 h swiped up + 1 min, profile C kept as default. */
    private TimedActivity startFromMenu() {
        profiles("A", "B", "C");
        VolumeAce main = Robolectric.buildActivity(VolumeAce.class).setup().get();
        main.startTimer(null);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(TimedActivity.class.getName(), i.getComponent().getClassName());
        TimedActivity t = open(i);
        assertEquals("01:00", shown(t));
        swipe(t, R.id.valueCent, -60);
        t.findViewById(R.id.buttonPlusUnit).performClick();
        // Starting from 01:00, one swipe up adds an hour and one minute is added: 02:01, that is
        // 121 minutes, stored as timerDefValue.
        assertEquals("02:01", shown(t));
        ((Spinner) t.findViewById(R.id.spinner1)).setSelection(1);
        // Spinner index 1 ends up as profile C, and the checkbox click makes C the stored
        // timerDefProfile, as the first test asserts.
        t.findViewById(R.id.timedcheckBox1).performClick();
        shadowOf(getMainLooper()).idle();
        t.setTimer(null);
        return t;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void menuTimerAppliesProfileArmsAlarmAndShowsNotification() {
        TimedActivity t = startFromMenu();
        // Setting the timer finishes the screen and applies C at once, with A kept in
        // timerPtoRestore.
        assertTrue(t.isFinishing());
        assertProfileVolumes(2);
        assertEquals("C", prefs.getString("timerProfile", ""));
        assertEquals("A", prefs.getString("timerPtoRestore", ""));
        assertEquals("C", prefs.getString("timerDefProfile", ""));
        assertEquals(121, prefs.getInt("timerDefValue", 0));
        long end = prefs.getLong("timedProfileEnd", 0);
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(end, a.triggerAtTime);
        // The end must be 121 min from now, give or take 2 min.
        assertEquals(121 * 60000L, end - System.currentTimeMillis(), 120000);
        Notification n = shadowOf(nm).getNotification(12);
        // The timer notification is id 12 and ongoing.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void profileListTimerPreselectsTheLongPressedProfile() {
        profiles("A", "B", "C");
        ProfileActivity list = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Menu item 2 on list position 2 (profile C) opens the timer with C preselected and the
        // checkbox ticked.
        list.onContextItemSelected(new RoboMenuItem(2) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 2, 2);
            }
        });
        Intent i = shadowOf(list).getNextStartedActivity();
        assertEquals("C", i.getStringExtra("profile"));
        TimedActivity t = open(i);
        assertEquals("C", ((Spinner) t.findViewById(R.id.spinner1)).getSelectedItem());
        assertTrue(((CheckBox) t.findViewById(R.id.timedcheckBox1)).isChecked());
        t.setTimer(null);
        assertProfileVolumes(2);
    }

    @Test
    public void alarmFiringGivesBackTheEarlierProfile() {
        startFromMenu();
        // Firing the alarm restores A, drops the notification and zeroes timedProfileEnd.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        assertProfileVolumes(0);
        assertNull(shadowOf(nm).getNotification(12));
        assertEquals(0, prefs.getLong("timedProfileEnd", -1));
    }

    @Test
    public void runningTimerOpensCancelScreenAndRemoveRestoresAtOnce() {
        startFromMenu();
        VolumeAce main = Robolectric.buildActivity(VolumeAce.class).setup().get();
        // While a timer runs the main screen opens TimedActivity in its cancel form, which has no
        // checkbox.
        TimedActivity t = open(shadowOf(main).getNextStartedActivity());
        assertNull(t.findViewById(R.id.timedcheckBox1));
        t.timerRemove(null);
        assertProfileVolumes(0);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(nm).getNotification(12));
        assertEquals(0, prefs.getLong("timedProfileEnd", -1));
    }

    @Test
    public void notificationReopensTimerToChangeTheEnd() {
        startFromMenu();
        // The notification's tap intent opens the change form; buttonPlusMill adds 600 min, so 121
        // + 600 = 721, while A stays the profile to restore.
        TimedActivity t = open(shadowOf(shadowOf(nm).getNotification(12).contentIntent).getSavedIntent());
        assertNull(t.findViewById(R.id.timedcheckBox1));
        t.findViewById(R.id.buttonPlusMill).performClick();
        t.setTimer(null);
        long end = prefs.getLong("timedProfileEnd", 0);
        assertEquals(721 * 60000L, end - System.currentTimeMillis(), 120000);
        assertEquals(end, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertEquals("A", prefs.getString("timerPtoRestore", ""));
        assertProfileVolumes(2);
    }

    @Test
    public void fewerThanTwoProfilesShowsTheWarning() {
        // With one profile the menu opens nothing and shows prof_warning; opening the screen
        // directly shows the same warning, and confirming finishes it.
        profiles("A");
        VolumeAce main = Robolectric.buildActivity(VolumeAce.class).setup().get();
        main.startTimer(null);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.prof_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TimedActivity t = open(new Intent(app, TimedActivity.class));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prof_warning), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(t.isFinishing());

        prefs.edit().putString("timerDefProfile", "A").commit();
        // Even with a default profile set, a widget start with only one profile arms nothing and
        // leaves timedProfileEnd at 0.
        send(new Intent("it.brivivik.volumeace.TIMED_START").setClass(app, TimerReceiver.class));
        assertEquals(0, prefs.getLong("timedProfileEnd", 0));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void closedTimerScreenStopsRefreshingItsPreview() {
        profiles("A", "B");
        ActivityController<TimedActivity> c = Robolectric.buildActivity(TimedActivity.class).setup().visible();
        c.get().onBackPressed();
        c.pause().stop().destroy();
        // Six seconds after the screen is closed, a zero next-task time means no refresh is left
        // queued on the looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void digitsClampBetweenOneMinuteAnd99h59() {
        profiles("A", "B");
        TimedActivity t = open(new Intent(app, TimedActivity.class));
        // Minus 10 h from 01:00 stops at the floor 00:01, a swipe down cannot go below it, and ten
        // steps of plus 10 h stop at 99:59.
        t.findViewById(R.id.buttonMinusMill).performClick();
        assertEquals("00:01", shown(t));
        swipe(t, R.id.valueUnit, 60);
        assertEquals("00:01", shown(t));
        for (int i = 0; i < 10; i++) t.findViewById(R.id.buttonPlusMill).performClick();
        assertEquals("99:59", shown(t));
    }

    @Test
    public void widgetStartUsesDefaultsAndStopRestores() {
        profiles("A", "B", "C");
        // A widget start uses the stored defaults: profile B for 30 minutes; TIMED_STOP then
        // brings A back and clears the alarm and notification.
        prefs.edit().putString("timerDefProfile", "B").putInt("timerDefValue", 30).commit();
        send(new Intent("it.brivivik.volumeace.TIMED_START").setClass(app, TimerReceiver.class));
        assertProfileVolumes(1);
        long end = prefs.getLong("timedProfileEnd", 0);
        assertEquals(30 * 60000L, end - System.currentTimeMillis(), 120000);
        assertEquals(end, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertNotNull(shadowOf(nm).getNotification(12));
        send(new Intent("it.brivivik.volumeace.TIMED_STOP").setClass(app, TimerReceiver.class));
        assertProfileVolumes(0);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(nm).getNotification(12));
    }

    @Test
    public void bootRestoresTheEarlierProfileAndClearsTheTimer() {
        startFromMenu();
        // Boot restores A, removes the notification and leaves timerPtoRestore empty.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, TimerReceiver.class));
        assertProfileVolumes(0);
        assertNull(shadowOf(nm).getNotification(12));
        assertEquals("", prefs.getString("timerPtoRestore", null));
    }
}
