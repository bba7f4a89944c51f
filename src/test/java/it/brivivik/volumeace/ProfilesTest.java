/*
 * Exercises profile management end to end under Robolectric. ProfileManager stores named snapshots
 * of the stream volumes, ringer mode and, optionally, ringtones. VolumeAce, ProfileActivity and
 * ProfileSet read and change those snapshots, and Scheduler and the plug preferences refer to
 * profiles by name. Most tests call twoProfiles() first: Home has ring 5, alarm 3 and normal mode,
 * and Work has ring 1, alarm 6 and vibrate and is the current profile. They then drive the UI
 * through clicks, long presses and dialogs and check the stored state by building fresh
 * ProfileManager or Scheduler objects. Dialog clicks are followed by a main-looper idle so that
 * posted work finishes before anything is asserted.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Profile jobs: add, save, list, apply, reorder, long-press menu, ProfileSet. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioManager am;

    @Before
    public void setUp() {
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Grants notification policy access so that changing the ringer mode while applying a
        // profile is never refused for lack of do-not-disturb access.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    /** Sets the volumes and stores them as a profile through ProfileManager. */
    private void profile(String name, int ring, int alarm, int mode) {
        am.setStreamVolume(AudioManager.STREAM_RING, ring, 0);
        am.setStreamVolume(AudioManager.STREAM_ALARM, alarm, 0);
        am.setRingerMode(mode);
        ProfileManager pm = new ProfileManager(app);
        // The volumes are set first, so the snapshot strings taken here capture exactly the ring,
        // alarm and mode passed in.
        pm.addProfile(name, pm.currentVolumesString(), pm.currentTonesString());
    }

    private void twoProfiles() {
        profile("Home", 5, 3, AudioManager.RINGER_MODE_NORMAL);
        profile("Work", 1, 6, AudioManager.RINGER_MODE_VIBRATE);
        // Marks Work as current. The list test expects Work in green and Home as the first, gray
        // row.
        new ProfileManager(app).setCurrentProfile("Work");
    }

    private ProfileActivity list() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().visible().get();
    }

    /**
     * Returns the names in stored order. The add and drag tests show that new profiles are
     * appended and that a drag rewrites this order.
     */
    private List<String> names() {
        return Arrays.asList(new ProfileManager(app).getProfileNamesArray());
    }

    private String toastText() {
        // The toast uses a custom view whose TextView has id R.id.text, so its text is read from
        // there and not from a plain toast message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** Long-presses a row and picks a context-menu item, as the user does. */
    private void longPress(ProfileActivity a, int row, int item) {
        // getChildAt only returns rows after layout, which is why list() makes the activity
        // visible. Item indexes used below: 0 creates a shortcut, 1 adds a schedule, 2 starts a
        // timed profile, 3 renames and 4 deletes.
        a.getListView().getChildAt(row).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    private void typeAndOk(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        ok(d);
    }

    private void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, such as toasts and reopened dialogs, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addProfileFromProfileButtonAndMenuRefusesEmptyAndDuplicateNames() {
        VolumeAce main = Robolectric.buildActivity(VolumeAce.class).setup().get();
        // With no profiles stored yet, the profile button opens the add-profile dialog instead of
        // the list.
        main.findViewById(R.id.profilebutton).performClick();
        assertEquals(app.getString(R.string.prof_add), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        typeAndOk("Home");
        assertEquals(app.getString(R.string.prof_added, "Home"), toastText());

        main.startAddprofile(null);
        typeAndOk("  ");
        // A name made only of spaces is refused, so names are trimmed before they are checked.
        assertEquals(app.getString(R.string.prof_name_empty), toastText());
        main.startAddprofile(null);
        typeAndOk("Home");
        assertEquals(app.getString(R.string.prof_name_exists), toastText());
        typeAndOk("Work"); // the refused dialog opens again
        assertEquals(Arrays.asList("Home", "Work"), names());
        // The most recently added profile becomes the current one.
        assertEquals("Work", new ProfileManager(app).getCurrentProfile());
    }

    @Test
    public void profileSaveConfirmsAndStoresCurrentVolumes() {
        twoProfiles();
        // Ring 7 no longer matches Work's stored ring of 1, so the save button must be visible
        // when VolumeAce starts.
        am.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
        VolumeAce main = Robolectric.buildActivity(VolumeAce.class).setup().get();
        View save = main.findViewById(R.id.profilesave);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_update_text, "Work"), shadowOf(d).getMessage());
        ok(d);
        assertEquals(app.getString(R.string.prof_updated, "Work"), toastText());
        // The stored Work data now begins with "0;7,", which shows the new ring volume 7 was
        // written over the old 1.
        assertTrue(new ProfileManager(app).getProfileData("Work").startsWith("0;7,"));
        // After saving, the current volumes match the current profile again, so the save button
        // hides.
        assertEquals(View.GONE, save.getVisibility());
    }

    @Test
    public void profileListShowsNamesCurrentMarkedAndSixBars() {
        twoProfiles();
        ListView lv = list().getListView();
        assertEquals(2, lv.getChildCount());
        TextView home = lv.getChildAt(0).findViewById(R.id.text), work = lv.getChildAt(1).findViewById(R.id.text);
        assertEquals("Home", home.getText().toString());
        assertEquals(Color.LTGRAY, home.getCurrentTextColor());
        assertEquals("Work", work.getText().toString());
        assertEquals(Color.GREEN, work.getCurrentTextColor());
        for (int id : new int[]{R.id.bar00, R.id.bar01, R.id.bar02, R.id.bar03, R.id.bar04, R.id.bar05})
            assertNotNull(((ImageView) lv.getChildAt(0).findViewById(id)).getDrawable());
    }

    @Test
    public void tapAppliesProfileWithTonesAndCloses() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SaveTones", true).commit();
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        // The first ringtone is set before the profiles are created, so both capture it. Changing
        // to the second ringtone afterwards means applying Home must restore the first one, which
        // only happens because SaveTones is on.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        twoProfiles();
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse("content://media/internal/audio/media/2"));
        ProfileActivity a = list();
        ListView lv = a.getListView();
        // Row 0 is Home, so the volumes become 5 and 3 with normal mode, Home becomes current, its
        // name is toasted and the list closes.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Home", new ProfileManager(app).getCurrentProfile());
        assertEquals("Home", toastText());
        assertTrue(a.isFinishing());
    }

    @Test
    public void dragOnHandleReordersAndKeepsOrder() {
        twoProfiles();
        ListView lv = list().getListView();
        View row0 = lv.getChildAt(0), row1 = lv.getChildAt(1), handle = row0.findViewById(R.id.icon);
        // The touch x is the center of the icon, so the gesture starts on the drag handle. Down at
        // row 0's center, a move to row 1's center and up there reorder the list.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, row0.getTop() + row0.getHeight() / 2f, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, row1.getTop() + row1.getHeight() / 2f, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, row1.getTop() + row1.getHeight() / 2f, 0));
        // The new order is already stored before the looper runs. The list refreshes only after
        // the idle below.
        assertEquals(Arrays.asList("Work", "Home"), names());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Work", ((TextView) lv.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void longPressCreateShortcutPinsSetProfileShortcut() {
        twoProfiles();
        // Row 1 is Work, and item 0 pins a shortcut whose intent targets ProfileSet with the
        // SET_PROFILE action.
        longPress(list(), 1, 0);
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent i = pinned.get(0).getIntent();
        assertEquals("it.brivivik.volumeace.SET_PROFILE", i.getAction());
        assertEquals(ProfileSet.class.getName(), i.getComponent().getClassName());
        assertEquals("Work", i.getStringExtra("Profile"));
    }

    @Test
    public void longPressAddScheduleOpensRepeatActivityAndStoresItsEntry() {
        twoProfiles();
        ProfileActivity a = list();
        longPress(a, 0, 1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(RepeatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Home", started.getStringExtra("Profile"));
        // The started intent is sent back as its own result data, so its Profile extra reaches the
        // code that adds the schedule entry.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent(started));
        Scheduler s = new Scheduler(app);
        // names is filled only after parseEntries, so it is called before the check.
        s.parseEntries();
        assertArrayEquals(new String[]{"Home"}, s.names);
    }

    @Test
    public void longPressTimedProfileOpensTimedActivityAndItsResultClosesVolumeAce() {
        twoProfiles();
        VolumeAce main = Robolectric.buildActivity(VolumeAce.class).setup().get();
        // With profiles stored, the same button starts ProfileActivity for a result. The list is
        // then built from that intent so its result can be forwarded to main.
        main.findViewById(R.id.profilebutton).performClick();
        Intent toList = shadowOf(main).getNextStartedActivity();
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, toList).setup().visible().get();
        longPress(a, 1, 2);
        Intent timed = shadowOf(a).getNextStartedActivity();
        assertEquals(TimedActivity.class.getName(), timed.getComponent().getClassName());
        assertEquals("Work", timed.getStringExtra("profile"));
        shadowOf(a).receiveResult(timed, Activity.RESULT_OK, new Intent());
        assertTrue(a.isFinishing());
        // The list's finishing result is passed back to VolumeAce, which closes as well. A timed
        // profile therefore leaves both screens.
        shadowOf(main).receiveResult(toList, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void longPressRenameRenamesSchedulesToo() {
        twoProfiles();
        // Adds a schedule entry that points at Home, so the rename must carry over into the
        // scheduler.
        new Scheduler(app).addEntry(1, 1, 8, 0, 9, 0, 127, "Home");
        longPress(list(), 0, 3);
        typeAndOk("Cozy");
        // The renamed profile is listed after Work, which shows that renaming appends it at the
        // end.
        assertEquals(Arrays.asList("Work", "Cozy"), names());
        Scheduler s = new Scheduler(app);
        s.parseEntries();
        assertArrayEquals(new String[]{"Cozy"}, s.names);
    }

    @Test
    public void longPressDeleteRemovesSchedulesAndPlugs() {
        twoProfiles();
        // Both plug preferences in the Profiles file point at Home, so deleting Home must reset
        // each to "- None -".
        app.getSharedPreferences("Profiles", Context.MODE_PRIVATE).edit().putString("plugs_headphones", "Home").putString("plugs_car", "Home").commit();
        new Scheduler(app).addEntry(1, 1, 8, 0, 9, 0, 127, "Home");
        longPress(list(), 0, 4);
        assertEquals(Arrays.asList("Work"), names());
        ProfileManager pm = new ProfileManager(app);
        assertEquals("- None -", pm.getHeadphonesPlug());
        assertEquals("- None -", pm.getCarPlug());
        // Reads entries on a fresh Scheduler without parseEntries, which shows the schedule for
        // Home was removed from storage.
        assertEquals(0, new Scheduler(app).entries.size());
    }

    @Test
    public void profileSetShortcutAppliesProfile() {
        twoProfiles();
        Intent shortcut = new Intent("it.brivivik.volumeace.SET_PROFILE").setClass(app, ProfileSet.class).putExtra("Profile", "Home");
        ProfileSet a = Robolectric.buildActivity(ProfileSet.class, shortcut).setup().get();
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertEquals("Home", new ProfileManager(app).getCurrentProfile());
        assertTrue(a.isFinishing());
    }

    @Test
    public void profileSetCreateShortcutReturnsShortcutToPickedProfile() {
        twoProfiles();
        ProfileSet a = Robolectric.buildActivity(ProfileSet.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // The create-shortcut picker lists the profiles in stored order, so item 1 is Work.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Work", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ProfileSet.class.getName(), target.getComponent().getClassName());
        assertEquals("Work", target.getStringExtra("Profile"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void tempProfileSaveThenRestoreGivesBackVolumesAndRingerMode() {
        am.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ProfileManager pm = new ProfileManager(app);
        // No profiles exist here. The temporary save snapshots the current audio state: alarm 4,
        // voice call 3 and vibrate.
        pm.saveTempProfile("Home");
        am.setStreamVolume(AudioManager.STREAM_ALARM, 7, 0);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Restoring gives back the state from the moment of saving, overriding the 7, 1 and normal
        // mode set in between.
        pm.restoreTempProfile();
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
    }
}
