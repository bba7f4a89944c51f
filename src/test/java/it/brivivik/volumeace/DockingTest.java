/*
 * Tests the plug automations: the Docking screen that assigns saved profiles to headphones, desk
 * dock and car dock, and the services and receivers that apply them. Profiles are made by setting
 * ring, music and alarm volumes and saving through the main activity, so later checks compare
 * stream volumes against those numbers. Events are sent as broadcasts and the main looper is idled
 * at once, so assertions see the receivers' effects synchronously. Component enable states and
 * started or stopped services are read back from the package manager and the shadow application.
 */
package it.brivivik.volumeace;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DockingTest {
    private Application app;
    private AudioManager am;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Makes a profile from the current volumes the way the main screen saves one. */
    private void profile(String name, int volume) {
        volumes(volume);
        // The volumes are set before the activity is built, and each call builds a new main
        // activity to save through.
        Robolectric.buildActivity(VolumeAce.class).setup().get().saveProfile(name);
    }

    private void volumes(int volume) {
        am.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Alarm is set too although assertVolumes checks only ring and music; tests that care
        // about alarm check it separately.
        am.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
    }

    private void assertVolumes(int volume) {
        assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling right after the broadcast runs the registered receivers before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void plug(int state) {
        // State 1 is plugged in and 0 unplugged, as in the platform's headset broadcast.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", "h2w"));
    }

    private void dock(int state) {
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state));
    }

    private void assertNotification(Service service, String text) {
        // Both services run in the foreground; their last foreground notification names the
        // automation in its text.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Plug automations", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    }

    private void pick(Docking docking, int buttonId, int item) {
        docking.findViewById(buttonId).performClick();
        // The dialog's items are clicked by index; item 1 picks the only saved profile, as the
        // button text then shows.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private int state(Class<?> cls) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, cls));
    }

    @Test
    public void dockingOkSavesAndSwitchesServicesCancelKeepsAll() throws Exception {
        profile("Walk", 3);
        VolumeAce main = Robolectric.buildActivity(VolumeAce.class).setup().get();
        // Called directly with a null view, as a click handler would be.
        main.startPlugs(null);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(Docking.class.getName(), start.getComponent().getClassName());

        Docking docking = Robolectric.buildActivity(Docking.class, start).setup().get();
        // Item 1 assigns Walk to headphones, and the button shows the name before anything is
        // saved.
        pick(docking, R.id.dockHeadphones, 1);
        assertEquals("Walk", ((Button) docking.findViewById(R.id.dockHeadphones)).getText().toString());
        // Finishing is not immediate, so the loop polls up to 250 times 20 ms, about 5 s, idling
        // the main looper each time.
        docking.closeOK(docking.findViewById(R.id.dockHeadphones));
        for (int i = 0; i < 250 && !docking.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(docking.isFinishing());
        ProfileManager pm = new ProfileManager(app);
        assertEquals("Walk", pm.getHeadphonesPlug());
        // An automation left unpicked is stored as the none label.
        assertEquals("- None -", pm.getDockPlug());
        // Only the headphones set is enabled; with no dock profile chosen, the dock receivers and
        // service are disabled.
        for (Class<?> c : new Class<?>[]{HeadPlugReceiver.class, BootPlugReceiver.class, HeadPlugService.class})
            assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(c));
        for (Class<?> c : new Class<?>[]{DockingReceiver.class, BootDockReceiver.class, DockingService.class})
            assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(c));
        // The headphones service is started and the dock service stopped to match.
        assertEquals(HeadPlugService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DockingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A second screen built from the same intent shows the saved choice.
        Docking cancelled = Robolectric.buildActivity(Docking.class, start).setup().get();
        assertEquals("Walk", ((Button) cancelled.findViewById(R.id.dockHeadphones)).getText().toString());
        pick(cancelled, R.id.dockHeadphones, 0);
        pick(cancelled, R.id.dockCar, 1);
        // Cancel discards both picks: stored names, component states and started services stay as
        // they were.
        cancelled.closeCancel(null);
        assertTrue(cancelled.isFinishing());
        assertEquals("Walk", pm.getHeadphonesPlug());
        assertEquals("- None -", pm.getCarPlug());
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(HeadPlugService.class));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void headphonesInAppliesProfileOutRestoresOrAppliesScheduled() {
        // Walk holds 2, Night holds 6, and the live volumes are 5 before any plug.
        profile("Walk", 2);
        profile("Night", 6);
        volumes(5);
        ProfileManager pm = new ProfileManager(app);
        pm.setHeadphonesPlug("Walk");
        pm.commitEditor();
        HeadPlugService service = Robolectric.buildService(HeadPlugService.class).create().startCommand(0, 1).get();
        assertNotification(service, "Headphones");

        // Plugging in applies Walk; unplugging returns ring, music and alarm to the 5 they had
        // before.
        plug(1);
        assertVolumes(2);
        plug(0);
        assertVolumes(5);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_ALARM));
        plug(1);
        // A scheduled profile stored while headphones are in is applied on unplug instead of the
        // saved volumes, and the stored name is then cleared to an empty string.
        prefs.edit().putString("SchedulerToSet", "Night").commit();
        plug(0);
        assertVolumes(6);
        assertEquals("", prefs.getString("SchedulerToSet", null));
    }

    @Test
    public void headphonesServiceSkipsOnlyTheStickyPlugOnStart() {
        profile("Walk", 2);
        volumes(5);
        ProfileManager pm = new ProfileManager(app);
        pm.setHeadphonesPlug("Walk");
        pm.commitEditor();
        // A sticky plug broadcast sent before the service starts is delivered when it registers;
        // the service must ignore that one and react only to later plugs.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Robolectric.buildService(HeadPlugService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Volumes stay at 5 after the sticky delivery.
        assertVolumes(5);
        plug(1);
        assertVolumes(2);
    }

    @Test
    public void deskDockAppliesProfileUndockRestoresUnassignedCarChangesNothing() {
        profile("Desk", 2);
        volumes(5);
        ProfileManager pm = new ProfileManager(app);
        pm.setDockPlug("Desk");
        pm.commitEditor();
        DockingService service = Robolectric.buildService(DockingService.class).create().startCommand(0, 1).get();
        assertNotification(service, "Desk dock");

        // Both desk dock kinds apply Desk and undock restores 5; the car dock, with no profile
        // assigned, leaves 5 unchanged.
        dock(Intent.EXTRA_DOCK_STATE_DESK);
        assertVolumes(2);
        dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
        assertVolumes(5);
        dock(Intent.EXTRA_DOCK_STATE_LE_DESK);
        assertVolumes(2);
        dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
        assertVolumes(5);
        dock(Intent.EXTRA_DOCK_STATE_CAR);
        assertVolumes(5);
    }

    @Test
    public void emptyStoredHeadphonesNameCountsAsNoneWhenOnlyCarIsChosen() throws Exception {
        profile("Drive", 3);
        ProfileManager pm = new ProfileManager(app);
        // An empty stored name must show as none, and choosing only a car profile must leave the
        // headphones set disabled and the dock service enabled.
        pm.setHeadphonesPlug("");
        pm.commitEditor();
        Docking docking = Robolectric.buildActivity(Docking.class).setup().get();
        assertEquals("- None -", ((Button) docking.findViewById(R.id.dockHeadphones)).getText().toString());
        pick(docking, R.id.dockCar, 1);
        docking.closeOK(docking.findViewById(R.id.dockCar));
        for (int i = 0; i < 250 && !docking.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(HeadPlugReceiver.class));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(HeadPlugService.class));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(DockingService.class));
    }

    @Test
    public void bootReceiversStartTheServicesAgain() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The receivers are called directly with a boot intent; each must start its own service,
        // in this order.
        new BootPlugReceiver().onReceive(app, boot);
        new BootDockReceiver().onReceive(app, boot);
        assertEquals(HeadPlugService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DockingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
