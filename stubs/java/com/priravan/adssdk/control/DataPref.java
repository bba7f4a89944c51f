// Stand-in for the ad SDK's missing com.priravan.adssdk.control.DataPref: the SDK's SharedPreferences.
package com.priravan.adssdk.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DataPref {
	private static DataPref sInstance;
	private final SharedPreferences mPref;

	private DataPref(Context context) {
		mPref = context.getApplicationContext().getSharedPreferences("azad_pref", Context.MODE_PRIVATE);
	}

	public static synchronized DataPref getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DataPref(context);
		}
		return sInstance;
	}

	/** Shown since the last AzadveriseControl.initAdInfo. */
	public boolean getCurrentshowed(String key, boolean def) {
		return mPref.getBoolean("cur_" + key, def);
	}

	public void putCurrentshowwed(String key, boolean value) {
		mPref.edit().putBoolean("cur_" + key, value).apply();
	}

	/** Ever shown. */
	public boolean getshowed(String key, boolean def) {
		return mPref.getBoolean("ever_" + key, def);
	}

	public void putshowwed(String key, boolean value) {
		mPref.edit().putBoolean("ever_" + key, value).apply();
	}

	/** Delay counter; -1 when never set. */
	public int getCurrenttimes(String key) {
		return mPref.getInt("times_" + key, -1);
	}

	public void putCurrenttimes(String key, int times) {
		mPref.edit().putInt("times_" + key, times).apply();
	}

	/** Gateways of phone hotspots, stored comma-separated under "wifi_ap_gateway"; never null. */
	public String[] getWifiAPGateway() {
		String s = mPref.getString("wifi_ap_gateway", "");
		return TextUtils.isEmpty(s) ? new String[0] : s.split(",");
	}
}
