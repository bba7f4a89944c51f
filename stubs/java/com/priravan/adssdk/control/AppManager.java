// Stand-in for the ad SDK's missing com.priravan.adssdk.control.AppManager: installed-package checks.
package com.priravan.adssdk.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppManager {
	private static AppManager sInstance;
	private final PackageManager mPm;

	private AppManager(Context context) {
		mPm = context.getApplicationContext().getPackageManager();
	}

	public static synchronized AppManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppManager(context);
		}
		return sInstance;
	}

	public boolean isInstalled(String pkg) {
		return getInfo(pkg) != null;
	}

	/** Installed at this version code or a newer one. */
	public boolean isInstalled(String pkg, int versionCode) {
		PackageInfo info = getInfo(pkg);
		return info != null && info.versionCode >= versionCode;
	}

	private PackageInfo getInfo(String pkg) {
		if (pkg == null || pkg.length() == 0) {
			return null;
		}
		try {
			return mPm.getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
