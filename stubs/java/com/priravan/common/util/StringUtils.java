// Stand-in for the ad SDK's missing com.priravan.common.util.StringUtils.
package com.priravan.common.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
