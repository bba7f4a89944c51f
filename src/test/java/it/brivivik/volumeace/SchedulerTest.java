/*
 * Robolectric tests of the scheduler, from the start button and the entry editor down to the
 * alarms that apply and restore profiles. Day 0 in time() is a Monday, and setUp puts the shadow
 * clock at Monday 10:00. setUp also saves a "Night" profile with music at 2 and then puts music
 * back to 9, so 2 means a run applied its profile and 9 means its end restored the earlier levels.
 * Alarms are found by the end of their action and fired with fire(), which moves the clock to the
 * trigger time first. send() and fire() both drain the main looper so receivers have run before
 * the asserts.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app package is instrumented so that its System.currentTimeMillis() follows the shadow clock
// (1970-01-01 UTC onwards, moved with SystemClock.setCurrentTimeMillis).
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.brivivik.volumeace")
public class SchedulerTest {
    /**
     * The epoch fell on a Thursday, so four whole days later is the first Monday; every expected
     * trigger time is built on top of it.
     */
    private static final long MONDAY = 4 * 86400000L; // 1970-01-05
    private Context ctx;
    private AudioManager audio;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Both grants are on by default, so only the first test, which withdraws exact alarms,
        // sees the permission prompt.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // At Monday 10:00 a 22:00 start is still ahead the same day, which is why the editor test
        // expects its START at time(0, 22, 0).
        at(0, 10, 0);
        ProfileManager pm = new ProfileManager(ctx);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        pm.addProfile("Night", pm.currentVolumesString(), pm.currentTonesString());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
    }

    private static long time(int day, int hour, int minute) {
        // Worked example: time(1, 6, 30) = MONDAY + ((1*24 + 6)*60 + 30) min = MONDAY + 1830 min,
        // that is Tuesday 06:30.
        return MONDAY + ((day * 24L + hour) * 60 + minute) * 60000;
    }

    private static void at(int day, int hour, int minute) {
        SystemClock.setCurrentTimeMillis(time(day, hour, minute));
    }

    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getAction().endsWith(action)) return a;
        return null;
    }

    private void fire(String action) {
        ScheduledAlarm a = alarm(action);
        // The clock is moved before firing so the app computes the next run from the fire time,
        // not from the earlier test time.
        SystemClock.setCurrentTimeMillis(a.triggerAtTime);
        shadowOf(alarms).fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastStarted() {
        Intent i, last = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) last = i;
        return last;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void startSchedulerAsksForExactAlarmsThenAProfile() {
        new ProfileManager(ctx).removeProfile("Night");
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<VolumeAce> main = Robolectric.buildActivity(VolumeAce.class).setup();
        // With exact alarms denied, starting the scheduler shows a dialog whose positive button
        // leads to the exact-alarm settings screen.
        main.get().startScheduler(null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, lastStarted().getAction());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        main.get().startScheduler(null);
        // With the permission but no profiles, a prof_empty message is shown and nothing is
        // launched.
        assertEquals(ctx.getString(R.string.prof_empty), shadowOf(dialog()).getMessage().toString());
        assertEquals(null, lastStarted());

        ProfileManager pm = new ProfileManager(ctx);
        pm.addProfile("Night", pm.currentVolumesString(), pm.currentTonesString());
        main.pause().resume();
        main.get().startScheduler(null);
        assertEquals(SchedulerActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void entryMadeInTheEditorIsListedAndArmsItsStart() {
        SchedulerActivity list = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        list.addEntry(null);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        RepeatActivity editor = Robolectric.buildActivity(RepeatActivity.class, edit).setup().get();
        ((TimePicker) editor.findViewById(R.id.repeatStart)).setHour(22);
        ((TimePicker) editor.findViewById(R.id.repeatStart)).setMinute(0);
        ((TimePicker) editor.findViewById(R.id.repeatEnd)).setHour(6);
        ((TimePicker) editor.findViewById(R.id.repeatEnd)).setMinute(30);
        ((CheckBox) editor.findViewById(R.id.repeatNoEnd)).setChecked(false);
        editor.closeOK(null);
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // The end (06:30) is before the start (22:00), so the run crosses midnight and its END
        // lands on Tuesday, time(1, 6, 30).
        assertEquals("22:00 - 06:30  Night\nEvery day", list.getListAdapter().getItem(0));
        assertTrue(list.getListView().isItemChecked(0));
        assertEquals(time(0, 22, 0), alarm("START").triggerAtTime);
        assertEquals(time(1, 6, 30), alarm("END").triggerAtTime);
    }

    @Test
    public void pastMidnightEntryAppliesItsProfileAndItsEndRestores() {
        Scheduler schedules = new Scheduler(ctx);
        // The argument 1 is the repeat mask with only the Monday bit set; 127 sets all seven bits
        // and is listed as "Every day".
        schedules.addEntry(1, 0, 22, 0, 6, 30, 1, "Night"); // Mondays only
        schedules.reschedule(true);

        fire("START");
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A reboot during the run: the alarms are gone and BOOT_COMPLETED re-arms them, this end too.
        at(1, 3, 0);
        // Cancelling every alarm and then sending BOOT_COMPLETED stands in for a reboot in the
        // middle of the run (Tuesday 03:00).
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(time(1, 6, 30), alarm("END").triggerAtTime);

        fire("END");
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The next run starts next Monday: its end must not come on the days before it.
        assertEquals(time(7, 22, 0), alarm("START").triggerAtTime);
        assertEquals(time(8, 6, 30), alarm("END").triggerAtTime);
    }

    @Test
    public void tapTurnsAnEntryOffAndOnAndDeleteRemovesIt() {
        new Scheduler(ctx).addEntry(1, 0, 22, 0, 6, 30, 127, "Night");
        SchedulerActivity list = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        // The first tap turns the entry off and disarms its START; the second turns it back on and
        // re-arms it for tonight 22:00.
        list.getListView().performItemClick(null, 0, 0);
        assertEquals(null, alarm("START"));
        list.getListView().performItemClick(null, 0, 0);
        assertEquals(time(0, 22, 0), alarm("START").triggerAtTime);
        // Menu item id 1 on list position 0 deletes the entry, which also removes its alarm.
        list.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        assertEquals(0, list.getListAdapter().getCount());
        assertEquals(null, alarm("START"));
    }

    @Test
    public void overlappingEntryIsWarnedAboutAndBothAreKept() {
        new Scheduler(ctx).addEntry(1, 0, 8, 0, 9, 0, 127, "Night");
        SchedulerActivity list = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        // This intent mimics the editor's result: 08:05-10:00 every day, which overlaps the stored
        // 08:00-09:00.
        Intent result = new Intent().putExtra("Active", 1).putExtra("UseEnd", 0).putExtra("Hour", 8).putExtra("Minute", 5)
                .putExtra("endHour", 10).putExtra("endMinute", 0).putExtra("Repeat", 127).putExtra("Profile", "Night");
        list.addEntry(null);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);

        assertEquals(ctx.getString(R.string.sched_overlap) + "\n08:00 - 09:00 Night\nEvery day",
                shadowOf(dialog()).getMessage().toString());
        assertEquals(2, list.getListAdapter().getCount());
        // Both entries stay; at Monday 10:00 today's 08:00 is past, so the earliest START is
        // Tuesday 08:00.
        assertEquals(time(1, 8, 0), alarm("START").triggerAtTime);
    }

    /** Office on Tuesdays 09:00-10:30 (music 4), Gym on Thursdays 18:00-19:15 (music 6); "Home" (music 9) is on. */
    private void officeAndGym() {
        ProfileManager pm = new ProfileManager(ctx);
        for (String name : new String[] {"Office", "Gym", "Home"}) {
            // Office gets music 4, Gym 6 and Home 9, and Home is then made the current profile.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, name.equals("Office") ? 4 : name.equals("Gym") ? 6 : 9, 0);
            pm.addProfile(name, pm.currentVolumesString(), pm.currentTonesString());
        }
        pm.setCurrentProfile("Home");
        Scheduler schedules = new Scheduler(ctx);
        // Mask 2 is the Tuesday bit and 8 the Thursday bit, so the next run is Office on Tuesday.
        schedules.addEntry(1, 0, 9, 0, 10, 30, 2, "Office");
        schedules.addEntry(1, 0, 18, 0, 19, 15, 8, "Gym");
        schedules.reschedule(true);
    }

    private void send(Intent intent) {
        ctx.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertHomeIsBackAt1030() {
        // Office's END is Tuesday 10:30; once it fires Home (9) is back and the next START is Gym
        // on Thursday 18:00, time(3, 18, 0).
        assertEquals(time(1, 10, 30), alarm("END").triggerAtTime);
        fire("END");
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Home", new ProfileManager(ctx).getCurrentProfile());
        assertEquals(time(3, 18, 0), alarm("START").triggerAtTime);
    }

    @Test
    public void runStartedWhileHeadphonesAreInAppliesOnUnplugAndEnds() {
        officeAndGym();
        ProfileManager pm = new ProfileManager(ctx);
        // Gym becomes the profile for plugged headphones; with the service created, the plug at
        // Tuesday 08:50 applies it (music 6).
        pm.setHeadphonesPlug("Gym");
        pm.commitEditor();
        Robolectric.buildService(HeadPlugService.class).create();
        at(1, 8, 50);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        fire("START");
        at(1, 9, 20);
        // Office's run began at 09:00 while plugged; unplugging at 09:20 applies Office (4), not
        // the Home levels.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertHomeIsBackAt1030();
    }

    @Test
    public void rebootDuringARunArmsItsEndAgain() {
        officeAndGym();
        fire("START");
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        at(1, 9, 30);
        // Reboot at Tuesday 09:30 mid-run: after BOOT_COMPLETED the END at 10:30 must be armed
        // again.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertHomeIsBackAt1030();
    }

    @Test
    public void whileHeadphonesAreInTheScheduleWaitsForTheUnplug() {
        new Scheduler(ctx).addEntry(1, 0, 11, 0, 12, 0, 127, "Night");
        new Scheduler(ctx).reschedule(true);
        Robolectric.buildService(HeadPlugService.class).create();
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Music is changed to 5 while plugged, so 5 below shows the run's start and end left the
        // plugged levels alone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        fire("START");
        // While plugged the START only stores "Night" under SchedulerToSet instead of applying it.
        assertEquals("Night", PreferenceManager.getDefaultSharedPreferences(ctx).getString("SchedulerToSet", ""));
        fire("END");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The run is over, so unplugging brings back the volumes from before the plug.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
