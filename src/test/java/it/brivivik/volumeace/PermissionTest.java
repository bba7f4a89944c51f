/*
 * Checks, under Robolectric, how the app reacts when a permission it needs is missing.
 * PermissionActivity shows one button per permission, red when missing and green when granted, and
 * hides Continue until everything is granted. Its "class" extra decides which screen opens after
 * it: 2 opens VolumeAce and 3 opens MainKnobActivity. The preferences helper, the main screen and
 * the ringer broadcast receiver are each shown sending the user to the matching system setting or
 * to PermissionActivity. Each test reads what was started through the shadows, so an intent that
 * no one consumes can leak into the next assertion.
 */
package it.brivivik.volumeace;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
  private Application app;
  private AudioManager am;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    am = app.getSystemService(AudioManager.class);
    // Every test starts from normal ringer mode, and the last test needs that start so its
    // broadcast's normal-to-silent step requires do-not-disturb access.
    am.setRingerMode(RINGER_MODE_NORMAL);
  }

  /**
   * Returns the drawable resource id that the view's background was inflated from, so a test can
   * compare it directly with R.drawable.btn_genred or btn_gengreen.
   */
  private int background(Activity a, int id) {
    return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
  }

  /**
   * Consumes the next started intent and returns its component class name when it is explicit, or
   * its action otherwise. One assertion can then cover both Settings actions and app screens. It
   * throws if nothing was started.
   */
  private String started(Activity a) {
    Intent i = shadowOf(a).getNextStartedActivity();
    return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
  }

  @Test
  public void missingPermissionShowsRedHidesContinueAndEachRowAsksForIt() {
    // Storage is granted and notification policy access is not, so only the do-not-disturb row
    // should be red here.
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
    PermissionActivity a = Robolectric.buildActivity(PermissionActivity.class).setup().get();
    assertEquals(R.drawable.btn_genred, background(a, R.id.buttonDNDAccess));
    assertEquals(R.drawable.btn_gengreen, background(a, R.id.buttonModifySystemSettings));
    assertEquals(R.drawable.btn_gengreen, background(a, R.id.buttonStoragePermission));
    assertEquals(View.GONE, a.findViewById(R.id.buttonPermissionContinue).getVisibility());
    assertEquals(a.getString(R.string.permission_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

    int[] rows = {R.id.buttonDNDAccess, R.id.buttonModifySystemSettings, R.id.buttonStoragePermission};
    String[] asked = {Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Settings.ACTION_MANAGE_WRITE_SETTINGS,
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS};
    // Each click pops its own intent through started(), so row i is matched against asked[i] and
    // not against an earlier start.
    for (int i = 0; i < rows.length; i++) {
      a.findViewById(rows[i]).performClick();
      assertEquals(asked[i], started(a));
    }
  }

  @Test
  public void accessGrantedOnReturnTurnsGreenAndContinueOpensScreenNamedByClass() {
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
    ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class,
        new Intent(app, PermissionActivity.class).putExtra("class", 2)).setup();
    PermissionActivity a = c.get();
    a.findViewById(R.id.buttonDNDAccess).performClick();
    Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
    // Access is granted before the result is delivered, so the state is checked again on return
    // and the row turns green.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
    assertEquals(R.drawable.btn_gengreen, background(a, R.id.buttonDNDAccess));
    assertEquals(View.VISIBLE, a.findViewById(R.id.buttonPermissionContinue).getVisibility());

    a.findViewById(R.id.buttonPermissionContinue).performClick();
    assertTrue(a.isFinishing());
    // Anything started before teardown is discarded, so the assertion below sees only what starts
    // during pause, stop and destroy. The next screen is launched there and not by the click
    // itself.
    shadowOf(app).clearNextStartedActivities();
    c.pause().stop().destroy();
    assertEquals(VolumeAce.class.getName(), started(a));
  }

  @Test
  public void allGrantedRotationOpensNothingAndBackOpensTheScreenNamedByClass() {
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class,
        new Intent(app, PermissionActivity.class).putExtra("class", 3)).setup();
    // When everything is already granted, recreating the activity must start nothing, because the
    // check below reads the application-wide queue.
    c.recreate();
    assertNull(shadowOf(app).getNextStartedActivity());
    c.get().onBackPressed();
    c.pause().stop().destroy();
    assertEquals(MainKnobActivity.class.getName(), started(c.get()));
  }

  @Test
  public void helperShowsMessageOpensSettingAndCheckOpensPermissionScreenWhenMissing() {
    // With the write-settings app-op set to errored, the app sees the Modify System Settings
    // permission as missing.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
        app.getPackageName(), AppOpsManager.MODE_ERRORED);
    Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
    ListAdapter items = p.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++)
      if (items.getItem(i) == p.findPreference("SaveTones")) p.getListView().performItemClick(null, i, i);
    // The preference click is refused, so SaveTones stays false until the permission is granted.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SaveTones", false));
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(p.getString(R.string.permission_write), shadowOf(d).getMessage());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Drains the main looper so that work posted by the dialog button runs before the started
    // intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent open = shadowOf(p).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, open.getAction());
    assertEquals("package:" + app.getPackageName(), open.getDataString());

    // Storage is missing too: the ringtone picker of the main screen first asks for permissions.
    VolumeAce v = Robolectric.buildActivity(VolumeAce.class).setup().get();
    v.findViewById(1).performClick();
    Intent perm = shadowOf(v).getNextStartedActivity();
    assertEquals(PermissionActivity.class.getName(), perm.getComponent().getClassName());
    // Extra 2 is the value that makes PermissionActivity return to VolumeAce, as in the second
    // test.
    assertEquals(2, perm.getIntExtra("class", 0));
  }

  @Test
  public void ringerChangeRefusedWithoutDndAccessSendsUserToGrantIt() {
    // Normal -> silent turns on do-not-disturb, which needs notification policy access.
    app.sendBroadcast(new Intent("it.brivivik.volumeace.CICLE_MODE").setClass(app, MyReceiver.class));
    // A broadcast is delivered on the main looper, so the receiver only runs after this idle.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(VolumeAce.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("showRingerModeWarning", false));

    VolumeAce v = Robolectric.buildActivity(VolumeAce.class, open).setup().get();
    // The showRingerModeWarning extra makes VolumeAce forward the user straight to
    // PermissionActivity, and the ringer mode stays unchanged.
    assertEquals(PermissionActivity.class.getName(), started(v));
    assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
  }
}
