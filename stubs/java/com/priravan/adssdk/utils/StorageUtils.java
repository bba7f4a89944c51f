// Stand-in for the ad SDK's missing com.priravan.adssdk.utils.StorageUtils: where the SDK keeps downloads.
package com.priravan.adssdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
	private static File sDownloadDir;

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Makes the APK download folder: on the card when mounted, else in the cache. */
	public static void initExternalStorageDir(Context context) {
		getDownloadDir(context);
	}

	public static synchronized File getDownloadDir(Context context) {
		if (sDownloadDir == null) {
			File ext = isSDCardAvailable() ? context.getExternalFilesDir(null) : null;
			sDownloadDir = new File(ext != null ? ext : context.getCacheDir(), "azcommonad_apk");
			sDownloadDir.mkdirs();
		}
		return sDownloadDir;
	}
}
