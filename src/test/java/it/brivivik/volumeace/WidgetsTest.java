/*
 * Robolectric tests of the big (bWidget), medium (mWidget) and small (sWidget) home-screen
 * widgets. Each test acts as the launcher: configure() creates a widget on the shadow
 * AppWidgetManager and opens its configure screen with that id. The screen's theme, layout and
 * action choices are made by calling its handlers directly, and idOf() collects the result. The
 * drawn views are then read back with getViewFor, checked by image resource and text, and tapped
 * to see which activity or broadcast each one sends. Tests share the two profiles from setUp, the
 * per-widget keys layout_, style_ and action_ plus the widget id in the Widgets preferences, and
 * default-preference keys such as bars_style and the timer settings.
 */
package it.brivivik.volumeace;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics let the gauge bitmap compared in the big-widget test be really drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
	private Application app;
	private AudioManager am;
	private ShadowAppWidgetManager host;
	private SharedPreferences widgets, settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		am = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		// This baseline makes the ring bar draw its full image (_7) and the music bar its empty
		// image (_0) in the tests below.
		am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Profile "Home" holds the current volumes and is the current one.
		ProfileManager pm = new ProfileManager(app);
		// Both profiles store the same volumes, so they differ only by name.
		pm.addProfile("Home", pm.currentVolumesString(), pm.currentTonesString());
		pm.addProfile("Work", pm.currentVolumesString(), pm.currentTonesString());
		pm.setCurrentProfile("Home");
		host = shadowOf(AppWidgetManager.getInstance(app));
		// Each update then inflates a fresh view instead of reapplying onto the old one, so
		// getViewFor reflects the latest layout.
		host.setAlwaysRecreateViewsDuringUpdate(true);
		widgets = app.getSharedPreferences("it.brivivik.volumeace.Widgets", 0);
		settings = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The launcher places the widget and opens its configure screen. */
	private <T extends Activity> T configure(Class<? extends AppWidgetProvider> provider, Class<T> screen) {
		// The small provider starts with its own loading layout; the configure screen replaces
		// either one.
		int id = host.createWidget(provider, provider == sWidget.class ? R.layout.ws_loading : R.layout.w_loading);
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, screen)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Places a small widget and taps the layout button with this tag on its configure screen. */
	private sWidgetConfig small(String tag) {
		sWidgetConfig screen = configure(sWidget.class, sWidgetConfig.class);
		screen.findViewById(android.R.id.content).findViewWithTag(tag).performClick();
		return screen;
	}

	private int idOf(Activity screen) {
		// Runs the update that the configure screen posted; the screen must then have returned
		// RESULT_OK with the widget id, or 0 if the id was left out.
		shadowOf(getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	}

	/** The action picker of the bar layouts: choose row `which`, then OK. */
	private void pickAction(int which) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the position matters here, and it is saved as the widget's action.
		d.getListView().performItemClick(null, which, which);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private View view(int id) {
		return host.getViewFor(id);
	}

	private String text(int widget, int viewId) {
		return ((TextView) view(widget).findViewById(viewId)).getText().toString();
	}

	private int image(int widget, int viewId) {
		// mResource is the private ImageView field that setImageResource sets; it is 0 when the
		// image came from a bitmap.
		return ReflectionHelpers.getField(view(widget).findViewById(viewId), "mResource");
	}

	/** Taps a view of the widget and returns the activity it started, or else the broadcast it sent. */
	private Intent tap(int widget, int viewId) {
		// Old broadcasts and started activities are drained first, so only what this tap sends is
		// seen; get(0) throws if the tap sent neither.
		shadowOf(app).clearBroadcastIntents();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		view(widget).findViewById(viewId).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started != null) return started;
		return shadowOf(app).getBroadcastIntents().get(0);
	}

	private void assertTarget(Class<?> cls, String action, Intent i) {
		assertEquals(cls.getName(), i.getComponent().getClassName());
		assertEquals(action, i.getAction());
	}

	private void volumeChanged(Class<?> provider) {
		// setClass makes the broadcast explicit, so only that provider redraws its widgets.
		app.sendBroadcast(new Intent("it.brivivik.volumeace.VOLUME_CHANGED").setClass(app, provider));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void configureScreensPreviewThemesAndSaveTheChoice() {
		bWidgetConfig big = configure(bWidget.class, bWidgetConfig.class);
		TextView theme = big.findViewById(R.id.textViewTheme);
		assertEquals("Blue", theme.getText().toString());
		// A new big screen starts on Blue; the handlers ignore their View argument, so null is
		// passed.
		big.setNext(null);
		big.setNext(null);
		// Two steps forward give Green and one step back gives Orange, so the order runs Blue,
		// Orange, Green.
		assertEquals("Green", theme.getText().toString());
		big.setPrev(null);
		assertEquals("Orange", theme.getText().toString());
		big.setLayoutTwo(null);
		int id = idOf(big);
		// Orange is stored as style 2 for this widget and also as the app-wide bars_style, which
		// the later configure screens start from.
		assertEquals(2, widgets.getInt("layout_" + id, 0));
		assertEquals(2, widgets.getInt("style_" + id, 0));
		assertEquals("2", settings.getString("bars_style", ""));
		assertNotNull(view(id).findViewById(R.id.bar10));

		mWidgetConfig medium = configure(mWidget.class, mWidgetConfig.class);
		// Starting from the saved Orange, one step back gives style 1, Blue.
		medium.setPrev(null);
		medium.setLayoutOne(null);
		pickAction(1);
		id = idOf(medium);
		assertEquals(1, widgets.getInt("layout_" + id, 0));
		assertEquals(1, widgets.getInt("action_" + id, 0));
		assertEquals("1", settings.getString("bars_style", ""));
		assertNotNull(view(id).findViewById(R.id.barv0));

		sWidgetConfig small = small("3");
		id = idOf(small);
		assertEquals(3, widgets.getInt("layout_" + id, 0));
		// Layout 3 of the small widget needs no action pick and shows the current profile.
		assertEquals("Home", text(id, R.id.Profiles));
	}

	@Test
	public void bigWidgetDrawsBarsAndGaugesThatOpenTheirScreens() {
		bWidgetConfig screen = configure(bWidget.class, bWidgetConfig.class);
		// One step forward from Blue is Orange, hence the orange drawables below.
		screen.setNext(null);
		screen.setLayoutOne(null);
		int bars = idOf(screen);
		assertEquals(R.drawable.bar_v_orange_7, image(bars, R.id.barv0));
		assertEquals(R.drawable.bar_v_orange_0, image(bars, R.id.barv2));
		assertEquals(R.drawable.normal, image(bars, R.id.b_setMode));
		assertEquals("Home", text(bars, R.id.Profiles));
		assertTarget(VolumeAce.class, null, tap(bars, R.id.openWidget));
		assertTarget(ProfileActivity.class, null, tap(bars, R.id.Profiles));
		// The mode button opens no screen; it sends a broadcast to MyReceiver.
		assertTarget(MyReceiver.class, "it.brivivik.volumeace.CICLE_MODE", tap(bars, R.id.b_setMode));

		screen = configure(bWidget.class, bWidgetConfig.class);
		screen.setLayoutTwo(null);
		int gauges = idOf(screen);
		ImageView ring = view(gauges).findViewById(R.id.bar10);
		// The gauge edge is 60 pixels per 480 of screen width; for example, a 320-pixel width
		// gives 320 / 480 × 60 = 40.
		int size = (int) (app.getResources().getDisplayMetrics().widthPixels / 480f * 60f);
		// Theme colour 2 and style 2 match the Orange choice kept in bars_style, and the ring
		// gauge must be pixel-equal to a bar built this way at that size.
		assertTrue(new display.BarBitmapFactory(app.getResources().getIntArray(R.array.widget_colors_theme)[2], 2)
				.createBarBitmap(size, 1f).sameAs(((BitmapDrawable) ring.getDrawable()).getBitmap()));
		// Layout two's gauges are RelW_10 to RelW_14 and layout three's are RelW_20 to RelW_24,
		// both in ring, notification, music, alarm, voice order.
		assertGaugesOpenTheirKnobs(gauges, R.id.RelW_10, R.id.RelW_11, R.id.RelW_12, R.id.RelW_13, R.id.RelW_14);
		screen = configure(bWidget.class, bWidgetConfig.class);
		screen.setLayoutThree(null);
		assertGaugesOpenTheirKnobs(idOf(screen), R.id.RelW_20, R.id.RelW_21, R.id.RelW_22, R.id.RelW_23, R.id.RelW_24);

		// While a timer runs, the gauges open the app.
		settings.edit().putLong("timedProfileEnd", System.currentTimeMillis() + 60000).commit();
		screen = configure(bWidget.class, bWidgetConfig.class);
		screen.setLayoutThree(null);
		int small = idOf(screen);
		assertEquals(R.drawable.ico_w_normal, image(small, R.id.b_setMode));
		assertTarget(VolumeAce.class, "voice", tap(small, R.id.RelW_24));
	}

	/** Taps the ring, notification, music, alarm and voice gauges in turn. */
	private void assertGaugesOpenTheirKnobs(int widget, int... gauges) {
		// The two arrays are indexed like the gauges, so at most five ids may be passed, and only
		// in this order.
		String[] actions = {"ring", "notif", "music", "alarm", "voice"};
		int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC,
				AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL};
		for (int i = 0; i < gauges.length; i++) {
			Intent knob = tap(widget, gauges[i]);
			assertTarget(KnobActivity.class, actions[i], knob);
			// The default of -1 makes a missing volumeID extra fail instead of matching a stream.
			assertEquals(streams[i], knob.getIntExtra("volumeID", -1));
		}
	}

	@Test
	public void mediumWidgetBarsRunTheirActionAndModeLayoutShowsProfile() {
		mWidgetConfig screen = configure(mWidget.class, mWidgetConfig.class);
		screen.setLayoutOne(null);
		// Action 2 makes the bar layout's open button send NEXT_PROFILE instead of opening a
		// screen.
		pickAction(2);
		int bars = idOf(screen);
		// No bars_style has been saved in this test, so the bars come out Blue.
		assertEquals(R.drawable.bar_v_blue_7, image(bars, R.id.barv0));
		assertTarget(MyReceiver.class, "it.brivivik.volumeace.NEXT_PROFILE", tap(bars, R.id.m_openWidget));

		// MyReceiver applied the next profile; the mode layout shows it.
		screen = configure(mWidget.class, mWidgetConfig.class);
		screen.setLayoutTwo(null);
		int mode = idOf(screen);
		assertEquals(R.drawable.bar_o_blue_7, image(mode, R.id.bar00));
		assertEquals(R.drawable.bar_o_blue_0, image(mode, R.id.bar02));
		// Work differs from Home only by name, so the label shows which profile MyReceiver made
		// current.
		assertEquals("Work", text(mode, R.id.Profiles));
		assertTarget(VolumeAce.class, null, tap(mode, R.id.m_openWidget));
		assertTarget(MyReceiver.class, "it.brivivik.volumeace.CICLE_MODE", tap(mode, R.id.m_setMode));
	}

	@Test
	public void smallWidgetLayoutsDrawBarsProfileAndTimer() {
		// Saving style 2 first makes the small configure screen start on Orange.
		settings.edit().putString("bars_style", "2").commit();
		sWidgetConfig screen = small("1");
		// Action 0 makes this widget open VolumeAce; action 1 below makes the mini layout open the
		// profile list.
		pickAction(0);
		int theme = idOf(screen);
		assertEquals(R.drawable.bar_o_orange_7, image(theme, R.id.bar10));
		assertTarget(VolumeAce.class, null, tap(theme, R.id.s_openWidget));

		screen = small("2");
		pickAction(1);
		int mini = idOf(screen);
		assertEquals("Home", text(mini, R.id.miniWText));
		assertEquals(R.drawable.bar_o_orange_0, image(mini, R.id.bar02));
		assertTarget(ProfileActivity.class, null, tap(mini, R.id.s_openWidget));

		screen = small("5");
		int profile = idOf(screen);
		assertEquals(R.drawable.normal, image(profile, R.id.s_setMode));
		assertTarget(MyReceiver.class, "it.brivivik.volumeace.CICLE_MODE", tap(profile, R.id.s_setMode));

		// Without a default timer profile the timer widget opens the timer screen.
		screen = small("6");
		int timer = idOf(screen);
		assertTarget(TimedActivity.class, "Timed", tap(timer, R.id.s_openWidget));
		// 90 minutes is shown as 1h 30m, and once a default profile is set, a tap starts the timer
		// through TimerReceiver instead of opening TimedActivity.
		settings.edit().putString("timerDefProfile", "Work").putInt("timerDefValue", 90).commit();
		volumeChanged(sWidget.class);
		assertEquals("Work", text(timer, R.id.timedTText));
		assertEquals("1h 30m", text(timer, R.id.timedBText));
		assertTarget(TimerReceiver.class, "it.brivivik.volumeace.TIMED_START", tap(timer, R.id.s_openWidget));
		// A running timer switches the icon to stop and the tap to TIMED_STOP.
		settings.edit().putLong("timedProfileEnd", System.currentTimeMillis() + 60000).commit();
		volumeChanged(sWidget.class);
		assertEquals(R.drawable.ico_w_stoptimed, image(timer, R.id.timedIco));
		assertTarget(TimerReceiver.class, "it.brivivik.volumeace.TIMED_STOP", tap(timer, R.id.s_openWidget));
	}

	@Test
	public void widgetsRedrawOnVolumeChangeAndUpdateModeButtonLocksAndDeleteDropsSettings() {
		bWidgetConfig big = configure(bWidget.class, bWidgetConfig.class);
		big.setLayoutOne(null);
		int b = idOf(big);
		mWidgetConfig medium = configure(mWidget.class, mWidgetConfig.class);
		medium.setLayoutTwo(null);
		int m = idOf(medium);
		sWidgetConfig small = small("3");
		int s = idOf(small);

		// Music moves from 0 to its maximum, away from the level saved in Home.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		volumeChanged(bWidget.class);
		volumeChanged(mWidget.class);
		assertEquals(R.drawable.bar_v_blue_7, image(b, R.id.barv2));
		// The asterisk shows that the current volumes no longer match the profile Home.
		assertEquals("*Home", text(b, R.id.Profiles));
		assertEquals(R.drawable.bar_o_blue_7, image(m, R.id.bar02));

		// The mode button cycles the ringer mode through MyReceiver, which has every widget redrawn.
		shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationPolicyAccessGranted(true);
		view(s).findViewById(R.id.s_setMode).performClick();
		// Idling lets MyReceiver handle the broadcast and redraw every widget before the checks.
		shadowOf(getMainLooper()).idle();
		// One press moves the ringer from normal, as set in setUp, to silent.
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		assertEquals(R.drawable.silent, image(b, R.id.b_setMode));
		assertEquals(R.drawable.silent, image(s, R.id.s_setMode));

		// With the ring locked, an update shows the lock and the button opens the settings.
		settings.edit().putBoolean("lock_ring", true).commit();
		// The system sends these to the widget's own provider (Robolectric would hand them to all three).
		new mWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {m}));
		assertEquals(R.drawable.ico_lock, image(m, R.id.m_setMode));
		assertTarget(Preferences.class, null, tap(m, R.id.m_setMode));

		for (int id : new int[] {b, m, s}) {
			// Each deletion goes to the provider that owns that widget, which removes that
			// widget's keys.
			host.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		}
		shadowOf(getMainLooper()).idle();
		for (int id : new int[] {b, m, s}) {
			assertFalse(widgets.contains("layout_" + id));
			assertFalse(widgets.contains("action_" + id));
		}
	}

}
