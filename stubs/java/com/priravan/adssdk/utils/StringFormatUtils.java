// Stand-in for the ad SDK's missing com.priravan.adssdk.utils.StringFormatUtils: file sizes as text.
package com.priravan.adssdk.utils;

import java.util.Locale;

public class StringFormatUtils {
	/** 12900000 bytes give "12.3 MB"; without decimal "12 MB", without unit "12.3". */
	public static String formatFileSize(long bytes, boolean decimal, boolean unit) {
		String[] units = { "B", "KB", "MB", "GB" };
		double size = bytes;
		int i = 0;
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		String s = decimal ? String.format(Locale.US, "%.1f", size) : String.valueOf((long) size);
		return unit ? s + " " + units[i] : s;
	}
}
