/*
 * Exercises the host demo screens without an ad server or SDK reset: the splash's countdown and
 * self-finish, and the Next and Close buttons that chain FirstActivity to SecActivity to
 * ThrActivity. Each activity is built with Robolectric, and every screen a tap starts is read back
 * from the shadow and built from that intent, so the chain is followed one recorded start at a
 * time.
 */
package com.priravan.ads.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravan.adssdk.ui.View.AzadSplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DemoScreensTest {

	@Test
	public void splashCountsDownAndCloses() throws Exception {
		SplshActivity splash = Robolectric.buildActivity(SplshActivity.class).setup().get();
		ViewGroup content = splash.findViewById(android.R.id.content);
		TextView time = ((AzadSplashView) content.getChildAt(0)).gettimeText();
		assertEquals("3", time.getText().toString());
		// The countdown ticks once a second on a worker thread and posts each tick to the main looper.
		for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
			// Up to 100 rounds of 100 ms, about 10 s of real time, idling the main looper after
			// each sleep so posted ticks reach the view.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A value below 3 proves at least one tick reached the view before the splash finished.
		assertTrue(Integer.parseInt(time.getText().toString()) < 3);
		assertTrue(splash.isFinishing());
	}

	/** Taps the one view that shows this text, after checking that it is shown. */
	private static void tap(Activity activity, String text) {
		// findViewsWithText matches case-insensitively and on substrings, so requiring exactly one
		// match guards against tapping the wrong button.
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		// isShown also requires every ancestor to be visible and the view to be attached.
		assertTrue(found.get(0).isShown());
		found.get(0).performClick();
	}

	@Test
	public void demoWalksFromFirstToThrWithoutAnAdAndCloseCloses() {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		tap(first, "Next");
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(SecActivity.class.getName(), next.getComponent().getClassName());
		SecActivity sec = Robolectric.buildActivity(SecActivity.class, next).setup().get();
		// A canvas without a bitmap only checks that drawing the screen does not throw.
		sec.getWindow().getDecorView().draw(new Canvas()); // the screen can be drawn
		tap(sec, "Next");
		next = shadowOf(sec).getNextStartedActivity();
		assertEquals(ThrActivity.class.getName(), next.getComponent().getClassName());
		// ThrActivity stays open when no ad is available.
		assertFalse(Robolectric.buildActivity(ThrActivity.class, next).setup().get().isFinishing());
		// Close is tapped on the first screen, which the test still holds after the others were
		// built.
		tap(first, "Close");
		assertTrue(first.isFinishing());
	}
}
