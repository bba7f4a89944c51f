// Stand-in for the ad SDK's missing com.priravan.common.util.LogUtils: android.util.Log under one tag.
package com.priravan.common.util;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "AzadSdk";

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Throwable tr) {
		Log.e(TAG, String.valueOf(tr), tr);
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void v(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
