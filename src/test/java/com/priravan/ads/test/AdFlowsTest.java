/*
 * Integration tests that drive the ad SDK inside the host app's demo activities against an
 * AdServer served from stubs/adserver on port 80, checking which screens, notifications and server
 * reports result. Every test starts from a fresh SDK: static singletons are cleared by reflection
 * before and after, and teardown waits for the SDK's background pool before stopping the server,
 * so no worker of one test writes into the next. launch() is the unit of progress: the first
 * launch fills the current ad table, the second moves those ads into the table the screens show
 * from, and later launches change which ads appear. Reports sent to the server are matched only by
 * their TYPE and OP numbers.
 */
package com.priravan.ads.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.priravan.adssdk.control.AzadveriseControl;
import com.priravan.adssdk.db.CurTableAdInfo;
import com.priravan.adssdk.db.TableAdInfo;
import com.priravan.adssdk.db.TableDownload;
import com.priravan.adssdk.model.InstallInterInfo;
import com.priravan.adssdk.service.OpenPushService;
import com.priravan.adssdk.service.PushService;
import com.priravan.adssdk.ui.AdDialogActivity;
import com.priravan.adssdk.ui.AdsbinnerActivity;
import com.priravan.adssdk.ui.BaseWebActivity;
import com.priravan.adssdk.ui.View.AzadSplashView;
import com.priravan.adssdk.ui.View.DialogDownView;

import adserver.AdServer;
import it.brivivik.volumeace.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/** The ad SDK's jobs against the stand-in ad server (stubs/adserver), which answers on api.example:80. */
@RunWith(RobolectricTestRunner.class)
public class AdFlowsTest {
	/**
	 * Not final because the broken-connection test stops it and starts a new one; tearDown stops
	 * whichever instance is current.
	 */
	private AdServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The reset runs before the application is read, so no singleton bound to an earlier
		// test's application reaches this one's setup.
		resetSdk();
		app = RuntimeEnvironment.getApplication();
		server = AdServer.start(new File("stubs/adserver"), 80);
	}

	@After
	public void tearDown() throws Exception {
		// The wait sits in try so the server is stopped and the SDK reset even when background
		// work throws or outlasts the wait.
		try {
			waitIdle();
		} finally {
			server.stop();
			resetSdk();
			// One test sets this to false; restoring it here keeps that choice from leaking into
			// the following tests.
			AzadveriseControl.isforum = true;
		}
	}

	/** Each test is a fresh install: drops the SDK singletons (they hold the previous test's application). */
	private static void resetSdk() throws Exception {
		// Only static reference fields are touched: non-final ones are set to null and final
		// collections are emptied, while primitives and other final objects keep their values.
		// Each name is joined to a common package prefix, so a class that cannot be found makes
		// Class.forName throw and fails every test at setup.
		for (String c : new String[] { "adssdk.control.AzadveriseControl", "adssdk.control.SysNotificationMgr",
				"adssdk.control.AdDownloadManager", "adssdk.control.DataPref", "adssdk.control.AppManager",
				"adssdk.control.PushManager", "adssdk.db.AdDbHelper", "adssdk.db.TableAdInfo", "adssdk.db.CurTableAdInfo",
				"adssdk.db.TableDownload", "adssdk.db.TableRecommend", "adssdk.net.HttpEngine", "adssdk.utils.StorageUtils",
				"common.net.Connectivity" }) {
			for (Field f : Class.forName("com.priravan." + c).getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					if (!Modifier.isFinal(f.getModifiers())) {
						f.set(null, null);
					} else if (f.get(null) instanceof Collection) {
						((Collection<?>) f.get(null)).clear();
					}
				}
			}
		}
	}

	/** Idles the main looper until the SDK's background pool has finished its work (at most 10 s). */
	private void waitIdle() throws Exception {
		// The pool is read from a private static field, so the executor class must keep that field
		// name for every test to tear down.
		Field f = Class.forName("com.priravan.adssdk.async.CommonTaskExecutor").getDeclaredField("sPool");
		f.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(null);
		// Ends after three quiet checks in a row or after 200 rounds of about 50 ms, roughly 10 s;
		// one quiet check is not enough because idling the main looper can hand new work to the
		// pool, and getActiveCount only sees tasks already running.
		for (int i = 0, quiet = 0; i < 200 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0;
			Thread.sleep(50);
		}
		// A last idle delivers whatever the final tasks posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the splash and lets it count down, fetch and cache, as one launch of the app does. */
	private SplshActivity launch() throws Exception {
		// setup() runs create, start and resume; the splash's countdown, fetch and caching then
		// happen during waitIdle.
		SplshActivity splash = Robolectric.buildActivity(SplshActivity.class).setup().get();
		waitIdle();
		// A launch only counts if the splash has finished itself by the end of the wait.
		assertTrue(splash.isFinishing());
		return splash;
	}

	private boolean reported(int type, int op) throws Exception {
		// Each report body is parsed as JSON; a report lacking TYPE or OP makes getInt throw
		// instead of being skipped.
		for (String r : server.reports()) {
			JSONObject o = new JSONObject(r);
			if (o.getInt("TYPE") == type && o.getInt("OP") == op) {
				return true;
			}
		}
		return false;
	}

	private void network(int type) {
		// A negative type removes the active network, leaving the device offline; any other value
		// becomes a connected network of that ConnectivityManager type.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private Notification notification(String title) {
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			// String.valueOf turns a missing title into the text null, so notifications without a
			// title are compared without throwing.
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return n;
			}
		}
		return null;
	}

	private <T extends android.app.Service> void tap(Notification n, Class<T> service) throws Exception {
		// Sending the content intent only records a service start in the shadow application; every
		// recorded start is drained and the last one kept, which must be the expected service.
		n.contentIntent.send();
		Intent started = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started = i;
		}
		assertEquals(service.getName(), started.getComponent().getClassName());
		// The shadow does not run started services, so the service is built from the recorded
		// intent and given one start command by hand.
		Robolectric.buildService(service, started).create().startCommand(0, 1);
		waitIdle();
	}

	@Test
	public void splashFetchesThenShowsAdWithCountdownAndTapOpensIt() throws Exception {
		// After one launch the fourteen fetched ads sit only in the current table; the table the
		// splash shows from is still empty.
		launch();
		assertEquals(14, CurTableAdInfo.getInstance(app).findAll().size());
		assertTrue(TableAdInfo.getInstance(app).findAll().isEmpty());
		launch(); // promotes the fetched ads and caches their pictures
		assertEquals(14, TableAdInfo.getInstance(app).findAll().size());
		// No report of type 1, op 1 yet, so the one checked at the end must come from the click
		// below.
		assertFalse(reported(1, 1));
		SplshActivity splash = Robolectric.buildActivity(SplshActivity.class).setup().get();
		// The ad view is the first child of the content frame; the cast fails if the splash put
		// another view there.
		AzadSplashView view = (AzadSplashView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view.isClickable()); // the cached ad picture is shown
		assertEquals("3", view.gettimeText().getText().toString());
		view.performClick();
		// The click starts the web screen with the ad page in the url extra; the report is sent in
		// the background, hence the wait before checking it.
		Intent web = nextStarted();
		assertEquals(BaseWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://api.example/files/page.html", web.getStringExtra("url"));
		waitIdle();
		assertTrue(reported(1, 1));
	}

	@Test
	public void fetchWhoseAnswerBreaksOffEachTimeGivesUpAfterThreeTries() throws Exception {
		// Stopping the ad server frees port 80 for a raw socket that sends broken answers.
		server.stop();
		final AtomicInteger answers = new AtomicInteger();
		final ServerSocket broken = new ServerSocket();
		for (int i = 0; !broken.isBound(); i++) { // the stopped server lets go of the port a little later
			try {
				broken.bind(new InetSocketAddress(80));
			} catch (BindException e) {
				// Up to 50 retries 100 ms apart, about 5 s, before the bind error is rethrown.
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		Thread answering = new Thread(() -> { // answers 200, then drops the connection before the body
			for (;;) {
				try (Socket s = broken.accept()) {
					answers.incrementAndGet();
					// The header promises 1000 body bytes but none follow, so reading the body
					// fails once the connection breaks.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
					Thread.sleep(200);
					// Linger on with a zero timeout makes the close at the end of try send a reset
					// instead of a normal close, so the client sees the connection break.
					s.setSoLinger(true, 0);
				} catch (Exception e) {
					// Any exception, including the one accept throws once the socket is closed in
					// finally, ends the thread so join can return.
					return;
				}
			}
		});
		answering.start();
		try {
			launch();
			// Exactly three connections: the fetch is tried three times and then given up, and the
			// splash still finishes.
			assertEquals(3, answers.get());
		} finally {
			broken.close();
			answering.join();
			// A fresh server takes the port again so tearDown has one to stop.
			server = AdServer.start(new File("stubs/adserver"), 80);
		}
	}

	@Test
	public void textLinkBannerAndPopupsShowAndReportClicks() throws Exception {
		// Two launches leave the fetched ads in the shown table with their pictures cached, as in
		// the splash test.
		launch();
		launch();
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		waitIdle();
		View link = first.findViewById(R.id.anzhiadslayout);
		// The text-link ad starts visible with its headline.
		assertEquals(View.VISIBLE, link.getVisibility());
		assertEquals("Read today's volume tips", ((TextView) first.findViewById(R.id.anzhiview)).getText().toString());
		Intent pop = nextStarted(); // the most recent first
		// The banner was started before the pop-up, so it is read second.
		Intent banner = nextStarted();
		assertEquals(AdsbinnerActivity.class.getName(), banner.getComponent().getClassName());
		// Clicking the text link opens the web screen.
		link.performClick();
		assertEquals(BaseWebActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The banner screen is built from the recorded intent; the first child of its content
		// view's first child is the clickable banner, whose click starts an intent carrying the ad
		// page as data.
		AdsbinnerActivity bannerScreen = Robolectric.buildActivity(AdsbinnerActivity.class, banner).setup().get();
		((ViewGroup) ((ViewGroup) bannerScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		assertEquals("http://api.example/files/page.html", nextStarted().getDataString());
		// The download pop-up: its button asks first when not on wifi.
		AdDialogActivity dialog = Robolectric.buildActivity(AdDialogActivity.class, pop).setup().get();
		DialogDownView down = (DialogDownView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("Photo Frame: your pictures on the home screen", down.getTexttitle().getText().toString());
		down.getBtn().performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitIdle();
		// After the wait the text link is hidden, and each of report types 4, 5 and 6 has both an
		// op 1 and an op 2 report.
		assertEquals(View.GONE, link.getVisibility());
		for (int type = 4; type <= 6; type++) {
			assertTrue(reported(type, 1) && reported(type, 2));
		}
		// Next launch: the ads shown once give way to the others: banner in the page, notice pop-up.
		launch();
		first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		ViewGroup content = first.findViewById(android.R.id.content);
		// Two children in the content frame: the page's own layout and the banner.
		assertEquals(2, content.getChildCount());
		// The listener count is taken before the notice opens, so equality after destroy shows the
		// notice removed what it registered.
		int listeners = AzadveriseControl.getInstance().getInstalledlist().size();
		ActivityController<AdDialogActivity> notice = Robolectric.buildActivity(AdDialogActivity.class, nextStarted()).setup();
		assertTrue(texts(notice.get().getWindow().getDecorView()).contains("New ringtones"));
		notice.pause().stop().destroy(); // once closed it listens for installs no more
		assertEquals(listeners, AzadveriseControl.getInstance().getInstalledlist().size());
		// getmRefreshIcon is null once the notice is destroyed.
		assertNull(AzadveriseControl.getInstance().getmRefreshIcon());
		// And the launch after: the recommended-app list.
		launch();
		// Opening ThrActivity is what starts the next pop-up, which is then read back from the
		// started activities.
		Robolectric.buildActivity(ThrActivity.class).setup();
		AdDialogActivity list = Robolectric.buildActivity(AdDialogActivity.class, nextStarted()).setup().get();
		List<String> shown = texts(list.getWindow().getDecorView());
		// Both app names must appear among the list's rows, which texts() lays out first.
		assertTrue(shown.contains("Home Recipes") && shown.contains("Run Log"));
		waitIdle();
		assertTrue(reported(3, 1) && reported(2, 1));
		// Then the download pop-up that a host not in a forum fetches first on wifi: it shows when fetched.
		AzadveriseControl.isforum = false;
		launch();
		// Wifi is connected before ThrActivity opens so the fetch can run during the wait.
		network(ConnectivityManager.TYPE_WIFI);
		Robolectric.buildActivity(ThrActivity.class).setup();
		waitIdle();
		AdDialogActivity fetched = Robolectric.buildActivity(AdDialogActivity.class, nextStarted()).setup().get();
		DialogDownView down2 = (DialogDownView) ((ViewGroup) ((ViewGroup) fetched.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The fetched pop-up's button label is compared literally to the expected text.
		assertEquals("立即安装", down2.getBtn().getText().toString());
	}

	/**
	 * Collects TextView texts depth first, each parent before its children.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		// A ListView creates its rows only during layout, so it is measured and laid out in a 1000
		// by 2000 box before its children are read; without this it would report no rows.
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			l.measure(0, 0);
			l.layout(0, 0, 1000, 2000);
		}
		// The instanceof check is part of the loop condition, so a leaf view ends the loop at
		// once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	@Test
	public void downloadFromAdNotifiesStoresAndReportsThenTapInstalls() throws Exception {
		launch();
		launch();
		// With wifi the pop-up's button downloads at once instead of asking first.
		network(ConnectivityManager.TYPE_WIFI);
		Robolectric.buildActivity(ThrActivity.class).setup();
		AdDialogActivity dialog = Robolectric.buildActivity(AdDialogActivity.class, nextStarted()).setup().get();
		DialogDownView down = (DialogDownView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		down.getBtn().performClick();
		waitIdle();
		// Download 421 must end in state 5 and a type 4, op 6 report must have been sent.
		assertEquals(5, TableDownload.getInstance(app).getstatebyID(421));
		assertTrue(reported(4, 6));
		Notification done = notification("Photo Frame下载完成");
		// Earlier starts are cleared so the next activity read is the one the notification tap
		// starts.
		shadowOf(app).clearNextStartedActivities();
		tap(done, OpenPushService.class);
		Intent install = nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent carries the package archive type and a file path whose length is
		// checked exactly.
		assertTrue(new File(install.getData().getPath()).length() == 12288);
	}

	@Test
	public void pushServicePostsPushAdsAndTapOpensThem() throws Exception {
		launch();
		launch();
		Intent push = null;
		// Drains the recorded service starts and keeps the last, which must be the push service
		// the launches started.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			push = i;
		}
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		Robolectric.buildService(PushService.class, push).create().startCommand(0, 1);
		waitIdle();
		Notification page = notification("Weekend offers");
		// The second push notification is looked up by its id, 5, rather than by title.
		assertEquals("Pocket Radio", String.valueOf(shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(5).extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertTrue(reported(7, 1));
		shadowOf(app).clearNextStartedActivities();
		tap(page, OpenPushService.class);
		assertEquals(BaseWebActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void installOfAdvertisedAppNotifiesReportsAndTellsListeners() throws Exception {
		launch();
		launch();
		final List<String> told = new ArrayList<String>();
		// The listener records package, code and type; 9 is the code it is registered with and
		// must come back in what it is told.
		AzadveriseControl.getInstance().registerInterface(new InstallInterInfo(
				(pkg, code, type) -> told.add(pkg + " " + code + " " + type), 9));
		// The package-added broadcast reaches whatever receiver the SDK registered during the
		// launches.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.wordbox")));
		waitIdle();
		assertTrue(notification("Word Box安装完成") != null);
		assertTrue(reported(6, 5));
		assertEquals(Arrays.asList("com.example.wordbox 9 6"), told); // told once: one receiver however many launches
	}

	@Test
	public void offlineClickOnlyToastsAndShownAdIsNotShownAgain() throws Exception {
		launch();
		launch();
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		// Only the main looper is idled here; the SDK pool is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
		View link = first.findViewById(R.id.anzhiadslayout);
		// Clicking the link's image hides the whole link.
		first.findViewById(R.id.anzhiimage).performClick();
		assertEquals(View.GONE, link.getVisibility());
		shadowOf(app).clearNextStartedActivities();
		// No active network: the link click must toast the error and start nothing.
		network(-1);
		// The link is clicked although hidden, since performClick does not check visibility.
		link.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		// Back online on mobile, neither SecActivity nor ThrActivity starts the ad that was
		// already shown.
		network(ConnectivityManager.TYPE_MOBILE);
		Robolectric.buildActivity(SecActivity.class).setup();
		Robolectric.buildActivity(ThrActivity.class).setup();
		assertNull(nextStarted());
	}
}
