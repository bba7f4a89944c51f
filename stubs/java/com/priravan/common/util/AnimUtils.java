// Stand-in for the ad SDK's missing com.priravan.common.util.AnimUtils.
package com.priravan.common.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimUtils {
	public static Animation makeFadeInAnim() {
		Animation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(300);
		return anim;
	}
}
