package com.priravan.ads.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priravan.adssdk.ui.View.AzadSplashView;

import it.brivivik.volumeace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(Integer.parseInt(time.getText().toString()) < 3);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstActivityTapOpensSecActivity() {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		ViewGroup strip = first.findViewById(R.id.anzhiadslayout);
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (strip.getChildAt(i) instanceof Button) {
				strip.getChildAt(i).performClick();
			}
		}
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(SecActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(SecActivity.class, next).setup().get().isFinishing());
	}

	@Test
	public void secActivityButtonOpensThrActivity() {
		SecActivity sec = Robolectric.buildActivity(SecActivity.class).setup().get();
		View abc = sec.findViewById(R.id.abc);
		abc.performClick();
		Intent next = shadowOf(sec).getNextStartedActivity();
		assertEquals(ThrActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(ThrActivity.class, next).setup().get().isFinishing());
	}
}
