// Stand-in for the ad SDK's missing com.priravan.adssdk.utils.SizeUtil: design units to pixels and images from assets.
package com.priravan.adssdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.priravan.common.util.LogUtils;

import java.io.InputStream;

public class SizeUtil {
	/** Layouts are drawn for a screen 480 units wide. */
	private static final int DESIGN_WIDTH = 480;
	public static final int ic_down = 1;
	public static final int ic_install = 2;
	public static final int ic_pause_arc_bg = 3;
	public static final int ic_start_arc_bg = 4;

	/** Design units to pixels, scaled to the shorter side of the screen. */
	public static int getspace(int units, Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return getspace(units, Math.min(dm.widthPixels, dm.heightPixels));
	}

	public static int getspace(int units, int screenWidth) {
		return units * screenWidth / DESIGN_WIDTH;
	}

	/** The image file in assets (".png" added when the name has no extension); null if missing. */
	public static Drawable getDrawable(Context context, String file) {
		String name = file.indexOf('.') < 0 ? file + ".png" : file;
		try (InputStream in = context.getAssets().open(name)) {
			Bitmap bm = BitmapFactory.decodeStream(in);
			return bm == null ? null : new BitmapDrawable(context.getResources(), bm);
		} catch (Exception e) {
			LogUtils.e(e);
			return null;
		}
	}

	public static Drawable getButtonBg(int which, Context context) {
		switch (which) {
		case ic_install:
			return getDrawable(context, "ic_install.png");
		case ic_pause_arc_bg:
			return getDrawable(context, "ic_pause_arc_bg.png");
		case ic_start_arc_bg:
			return getDrawable(context, "ic_start_arc_bg.png");
		default:
			return getDrawable(context, "ic_down.png");
		}
	}

	/** The publisher key, application meta-data "AZAD_APPKEY"; null when absent. */
	public static String getAppkey(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return ai.metaData == null ? null : ai.metaData.getString("AZAD_APPKEY");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
