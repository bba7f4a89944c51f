// Stand-in for the ad SDK's missing com.priravan.common.net.Connectivity: a ConnectivityManager wrapper.
package com.priravan.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
	private static Connectivity sInstance;
	private final ConnectivityManager mManager;

	private Connectivity(Context context) {
		mManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static synchronized Connectivity getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Connectivity(context);
		}
		return sInstance;
	}

	public boolean isMobileAvailable() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	public boolean isWifiAvailable() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	private boolean isConnected(int type) {
		NetworkInfo info = mManager.getActiveNetworkInfo();
		return info != null && info.getType() == type && info.isConnected();
	}
}
