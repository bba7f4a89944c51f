/*
 * Robolectric tests of the settings screen, the two volume-lock services and the broadcast
 * receivers for boot, upgrade, ringer cycling and profile stepping. setUp puts ring and music at 5
 * with the normal ringer, so any other level in an assert is one the code changed or let through.
 * It also clears LockServicePro's static running and paused flags so one test's service state does
 * not carry into the next. Services are observed as start and stop intents recorded by the shadow
 * application, widget updates by counting VOLUME_CHANGED broadcasts, and the lock services'
 * periodic checks by advancing the main looper clock with idle().
 */
package it.brivivik.volumeace;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private Application app;
  private SharedPreferences prefs;
  private AudioManager am;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    am.setStreamVolume(STREAM_RING, 5, 0);
    am.setStreamVolume(STREAM_MUSIC, 5, 0);
    am.setRingerMode(RINGER_MODE_NORMAL);
    LockServicePro.running = false;
    LockServicePro.paused = false;
  }

  private void send(BroadcastReceiver r, String action) {
    // Calls onReceive directly on the main thread, so the receiver runs at once without manifest
    // matching or looper draining.
    r.onReceive(app, new Intent(action));
  }

  private String nextServiceClass() {
    // Each call consumes one recorded start; null when no more services were started.
    Intent i = shadowOf(app).getNextStartedService();
    return i == null ? null : i.getComponent().getClassName();
  }

  /** VOLUME_CHANGED broadcasts so far (one per widget class; the code reuses one intent, so only counts tell). */
  private long widgetsTold() {
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "it.brivivik.volumeace.VOLUME_CHANGED".equals(i.getAction())).count();
  }

  private void idle(int seconds) {
    // Moving the looper clock runs every delayed task due within that many seconds, which is how
    // the lock services' periodic checks get a chance to act.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** Taps the preference with this key in the settings list, as a user would. */
  private void tap(Preferences a, String key) {
    ListAdapter adapter = a.getListView().getAdapter();
    // Items are compared by identity with the Preference object, and the click goes to every
    // matching position.
    for (int i = 0; i < adapter.getCount(); i++)
      if (adapter.getItem(i) == a.findPreference(key)) a.getListView().performItemClick(null, i, i);
  }

  @Test
  public void settingsShowThemeNamesAndLeavingStartsOrStopsLockServiceAndRedrawsWidgets() {
    prefs.edit().putString("bigbars_style", "2").putString("bars_style", "0").commit();
    ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class).setup();
    Preferences a = c.get();
    assertEquals("Main bars : Orange", a.findPreference("bigbars_style").getTitle().toString());
    assertEquals("Widget bars : Green", a.findPreference("bars_style").getTitle().toString());
    prefs.edit().putString("bars_style", "1").commit();
    assertEquals("Widget bars : Blue", a.findPreference("bars_style").getTitle().toString());

    tap(a, "lock_ring");
    assertTrue(prefs.getBoolean("lock_ring", false));
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the first-lock notice
    // Leaving the screen with a lock on starts LockServicePro and sends three VOLUME_CHANGED
    // broadcasts, one per widget class.
    c.pause();
    assertEquals(LockServicePro.class.getName(), nextServiceClass());
    assertEquals(3, widgetsTold());

    c.resume();
    // Tapping again clears lock_ring, so the next pause stops the service instead.
    tap(a, "lock_ring");
    c.pause();
    assertEquals(LockServicePro.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void lockServiceProSetsBackRingVolumeAndRingerModeWithinItsPeriod() {
    prefs.edit().putBoolean("lock_ring", true).commit();
    // startCommand(0, 1) passes no flags and start id 1.
    ServiceController<LockServicePro> s = Robolectric.buildService(LockServicePro.class).create().startCommand(0, 1);
    Notification n = shadowOf(s.get()).getLastForegroundNotification();
    // The foreground notification's tap intent opens the settings screen.
    assertEquals(Preferences.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    am.setStreamVolume(STREAM_RING, 2, 0);
    am.setRingerMode(RINGER_MODE_VIBRATE);
    am.setStreamVolume(STREAM_MUSIC, 1, 0);
    // Within 3 s the service puts ring back to 5 and the ringer to normal, while media (not locked
    // here) keeps 1.
    idle(3);
    assertEquals(5, am.getStreamVolume(STREAM_RING));
    assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
    assertEquals(1, am.getStreamVolume(STREAM_MUSIC)); // media is not locked
    s.destroy();
  }

  @Test
  public void lockServiceProRecordsOutsideChangesForWidgetsAndPausesWhileAppScreenShows() {
    prefs.edit().putBoolean("keep_widget_updated", true).putBoolean("lock_media", true).commit();
    ServiceController<LockServicePro> s = Robolectric.buildService(LockServicePro.class).create().startCommand(0, 1);
    am.setStreamVolume(STREAM_RING, 3, 0);
    idle(3);
    // Ring is not locked here, so the outside change to 3 is recorded in the static ringVolume and
    // the widgets are told (three broadcasts) instead of being reverted.
    assertEquals(3, LockServicePro.ringVolume);
    assertEquals(3, widgetsTold());

    // With the main screen showing the service is paused, so the app's own media change to 2 is
    // not undone.
    ActivityController<VolumeAce> main = Robolectric.buildActivity(VolumeAce.class).setup();
    am.setStreamVolume(STREAM_MUSIC, 2, 0);
    idle(3);
    assertEquals(2, am.getStreamVolume(STREAM_MUSIC)); // paused: the app's own change stays
    main.pause().stop();
    idle(3);
    // After the screen stops, 2 is the locked media level, so an outside change to 7 is put back
    // to 2.
    assertEquals(2, am.getStreamVolume(STREAM_MUSIC)); // and becomes the locked level
    am.setStreamVolume(STREAM_MUSIC, 7, 0);
    idle(3);
    assertEquals(2, am.getStreamVolume(STREAM_MUSIC));
    s.destroy();
  }

  @Test
  public void bootStartsLockServiceProOnlyWhenALockOrWidgetOptionIsOn() {
    // With no lock or widget option set, boot starts nothing; turning keep_widget_updated on is
    // enough to start LockServicePro.
    send(new MyReceiver(), Intent.ACTION_BOOT_COMPLETED);
    assertNull(nextServiceClass());
    prefs.edit().putBoolean("keep_widget_updated", true).commit();
    send(new MyReceiver(), Intent.ACTION_BOOT_COMPLETED);
    assertEquals(LockServicePro.class.getName(), nextServiceClass());
  }

  @Test
  public void cicleModeStepsSilentVibrateNormalSkippingVibrateWithoutVibratorAndTellsWidgets() {
    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    am.setRingerMode(RINGER_MODE_SILENT);
    // From silent, each CICLE_MODE steps to vibrate, normal, then silent again; three broadcasts
    // per step give nine in all.
    int[] expected = {RINGER_MODE_VIBRATE, RINGER_MODE_NORMAL, RINGER_MODE_SILENT};
    for (int mode : expected) {
      send(new MyReceiver(), "it.brivivik.volumeace.CICLE_MODE");
      assertEquals(mode, am.getRingerMode());
    }
    assertEquals(9, widgetsTold());
    // Without a vibrator, one step from silent goes straight to normal.
    shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
    send(new MyReceiver(), "it.brivivik.volumeace.CICLE_MODE");
    assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
  }

  @Test
  public void nextProfileAppliesNextProfileAndBothActionsOpenTimerWhileOneRuns() {
    // Profiles A and B in that order, with A current, so NEXT_PROFILE moves to B, whose saved ring
    // level 6 is then asserted.
    app.getSharedPreferences("Profiles", Context.MODE_PRIVATE).edit().putString("list", "A;B;")
        .putString("p_A", "0;1,1,1,1,1,1,1,0,0,0,2,0,0;0;").putString("p_B", "0;6,4,3,4,4,4,4,0,0,0,2,0,0;0;")
        .putString("p_current", "A").commit();
    send(new MyReceiver(), "it.brivivik.volumeace.NEXT_PROFILE");
    assertEquals(6, am.getStreamVolume(STREAM_RING));
    assertEquals("B", new ProfileManager(app).getCurrentProfile());

    // An end time a minute ahead marks a running timer; then both actions only open TimedActivity,
    // and ring 6 and the normal ringer are left as they were.
    prefs.edit().putLong("timedProfileEnd", System.currentTimeMillis() + 60000).commit();
    for (String action : new String[] {"it.brivivik.volumeace.NEXT_PROFILE", "it.brivivik.volumeace.CICLE_MODE"}) {
      send(new MyReceiver(), action);
      assertEquals(TimedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
    assertEquals(6, am.getStreamVolume(STREAM_RING));
    assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
  }

  @Test
  public void upgradeRestartsLockServiceAndRearmsSchedulerAndRunningTimer() {
    prefs.edit().putBoolean("lock_media", true).putLong("timedProfileEnd", System.currentTimeMillis() + 60000)
        .putString("timerProfile", "B").putString("timerPtoRestore", "A").commit();
    // One stored scheduler entry for profile A, so the upgrade has something to re-arm.
    app.getSharedPreferences("Scheduler", Context.MODE_PRIVATE).edit().putString("list", "08,00,09,00,A,127,1,1;").commit();
    send(new ReceiverOnUpgrade(), Intent.ACTION_MY_PACKAGE_REPLACED);
    // lock_media restarts LockServicePro; the scheduler's START and the timer's RESTORE_PROFILE
    // must both be armed, and the timer's notification (id 12) is shown again.
    assertEquals(LockServicePro.class.getName(), nextServiceClass());
    List<String> armed = new ArrayList<>();
    for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
        : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
      armed.add(shadowOf(alarm.operation).getSavedIntent().getAction());
    assertTrue(armed.toString(), armed.containsAll(List.of("it.brivivik.volumeace.SCHEDULER_START", "it.brivivik.volumeace.RESTORE_PROFILE")));
    assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12));
  }

  @Test
  public void lockReceiverStartsLockServiceThatKeepsLevelsAndStopLockDisablesBoth() {
    prefs.edit().putBoolean("lock_ring", true).putBoolean("lock_media", true).commit();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Boot through LockReceiver starts LockService, which must resolve to a registered service,
    // and posts notification 1.
    send(new LockReceiver(), Intent.ACTION_BOOT_COMPLETED);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(LockService.class.getName(), started.getComponent().getClassName());
    assertNotNull(app.getPackageManager().resolveService(started, 0));
    assertNotNull(shadowOf(nm).getNotification(1));

    ServiceController<LockService> s = Robolectric.buildService(LockService.class, started).create().startCommand(0, 1);
    am.setStreamVolume(STREAM_RING, 1, 0);
    am.setStreamVolume(STREAM_MUSIC, 9, 0);
    // Within 2 s both ring (changed to 1) and music (changed to 9) are put back to 5.
    idle(2);
    assertEquals(5, am.getStreamVolume(STREAM_RING));
    assertEquals(5, am.getStreamVolume(STREAM_MUSIC));

    // STOP_LOCK removes notification 1, stops LockService and disables both the service and
    // LockReceiver as components.
    send(new LockReceiver(), "it.brivivik.volumeace.STOP_LOCK");
    assertNull(shadowOf(nm).getNotification(1));
    assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    PackageManager pm = app.getPackageManager();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, LockService.class)));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, LockReceiver.class)));
    s.destroy();
  }
}
