/*
 * Resolves strings, drawables, colors, color state lists and dimensions from a theme's Resources
 * when the subclass maps an app resource id to a nonzero theme id, and otherwise from the
 * activity's own resources. Each getter calls getThemeResourcesId with a type name and then picks
 * one of the two sources. The toast helpers show the toast directly when the calling thread id
 * equals getUIThreadId, and otherwise wrap the same call in a Runnable handed to post.
 */
package com.priravan.common.ui;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.widget.Toast;

public abstract class ThemeBasedActivity extends BaseActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The string is looked up inside the Runnable, so off the UI thread the theme string is
	 * resolved only when the posted task runs.
	 */
	public void showToastSafe(final int resId, final int duration) {
		if (Process.myTid() == getUIThreadId()) {
			Toast.makeText(this, getThemeString(resId), duration)
					.show();
		} else {
			post(new Runnable() {
				public void run() {
					Toast.makeText(ThemeBasedActivity.this,
							getThemeString(resId), duration).show();
				}
			});
		}
	}

	public void showToastSafe(final CharSequence text, final int duration) {
		if (Process.myTid() == getUIThreadId()) {
			Toast.makeText(this, text, duration).show();
		} else {
			post(new Runnable() {
				public void run() {
					Toast.makeText(ThemeBasedActivity.this, text, duration)
							.show();
				}
			});
		}
	}

	public void showToastSafe(final int resId, final int duration,
			final Object... formatArgs) {
		// Unlike the plain resId overload, the formatted text is built on the calling thread
		// before posting, so the Runnable captures only the finished CharSequence.
		final CharSequence text = getThemeString(resId, formatArgs);
		if (Process.myTid() == getUIThreadId()) {
			Toast.makeText(this, text, duration).show();
		} else {
			post(new Runnable() {
				public void run() {
					Toast.makeText(ThemeBasedActivity.this, text, duration)
							.show();
				}
			});
		}
	}

	public int dip2px(float dipValue) {
		return dip2px(this, dipValue);
	}

	public int px2dip(float pxValue) {
		return px2dip(this, pxValue);
	}
	
	/**
	 * Only read after getThemeResourcesId returns nonzero, so that id must be valid in these
	 * Resources.
	 */
	public abstract Resources getThemeResources();
	
	/** Returns the theme's resource id matching the given app resource, or 0 if none. */
	public abstract int getThemeResourcesId(int resId, String type);
	
	public String getThemeString(int resId) {
		int themeId = getThemeResourcesId(resId, "string");
		// If the subclass maps resId to 0, the theme is skipped and getString(resId) is returned.
		if (0 != themeId) {
			return getThemeResources().getString(themeId);
		}
		return getString(resId);
	}
	
	public String getThemeString(int resId, Object... formatArgs) {
		int themeId = getThemeResourcesId(resId, "string");
		if (0 != themeId) {
			return getThemeResources().getString(themeId, formatArgs);
		}
		return getString(resId, formatArgs);
	}
	
	public Drawable getThemeDrawable(int resId) {
		int themeId = getThemeResourcesId(resId, "drawable");
		if (0 != themeId) {
			return getThemeResources().getDrawable(themeId);
		}
		return getDrawable(resId);
	}
	
	public int getThemeColor(int resId) {
		int themeId = getThemeResourcesId(resId, "color");
		if (0 != themeId) {
			return getThemeResources().getColor(themeId);
		}
		return getColor(resId);
	}
	
	public ColorStateList getThemeColorStateList(int resId) {
		// Uses the same "color" type as getThemeColor, so one mapping serves both getters.
		int themeId = getThemeResourcesId(resId, "color");
		if (0 != themeId) {
			return getThemeResources().getColorStateList(themeId);
		}
		return getResources().getColorStateList(resId);
	}
	
	public int getThemeDimensionPixel(int resId) {
		int themeId = getThemeResourcesId(resId, "dimen");
		if (0 != themeId) {
			// getDimensionPixelSize rounds to whole pixels and gives at least 1 for a nonzero
			// size.
			return getThemeResources().getDimensionPixelSize(themeId);
		}
		return getDimensionPixel(resId);
	}
	
}
