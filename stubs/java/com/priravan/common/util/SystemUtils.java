// Stand-in for the ad SDK's missing com.priravan.common.util.SystemUtils: device facts for the request fingerprint.
package com.priravan.common.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;

public class SystemUtils {
	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) { // SecurityException from API 29 on
			return null;
		}
	}

	public static String getIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getABI() {
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	}

	public static String getSystemProperty(String key) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			return (String) c.getMethod("get", String.class).invoke(null, key);
		} catch (Exception e) {
			return null;
		}
	}

	public static int getNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** Highest CPU frequency in kHz, or null when the kernel does not tell. */
	public static String getCpuFreq() {
		String line = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", null);
		return line == null ? null : line.trim();
	}

	/** Total memory in kB from /proc/meminfo, 0 when unreadable. */
	public static long getRAM() {
		String line = readFirstLine("/proc/meminfo", "MemTotal");
		if (line != null) {
			String digits = line.replaceAll("[^0-9]", "");
			if (digits.length() > 0) {
				return Long.parseLong(digits);
			}
		}
		return 0;
	}

	private static String readFirstLine(String path, String prefix) {
		try (BufferedReader r = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (prefix == null || line.startsWith(prefix)) {
					return line;
				}
			}
		} catch (Exception e) {
			LogUtils.w("cannot read " + path);
		}
		return null;
	}
}
