// Stand-in for the ad SDK's missing com.priravan.common.util.ReflectUtils: a reflective method call.
package com.priravan.common.util;

public class ReflectUtils {
	/**
	 * Calls name(types) on recv. On failure it gives null, or false when ret is boolean.class, so
	 * callers that unbox the result never meet a null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invoke(Class<T> ret, Class<?> cls, String name, Class<?>[] types,
			Object recv, Object[] args) {
		try {
			return (T) cls.getMethod(name, types).invoke(recv, args);
		} catch (Exception e) {
			LogUtils.e(e);
			return ret == boolean.class ? (T) Boolean.FALSE : null;
		}
	}
}
