/*
 * Reads a system property by reflection on the hidden android.os.SystemProperties class, returning
 * an empty string when any step throws.
 */
package com.weldelio.web.util;

import java.lang.reflect.Method;

/**
 * 读取系统属性 (android.os.SystemProperties)，读不到时返回 ""
 */
public class SystemProperties {

	public static String get(String key) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			return (String) get.invoke(null, key);
		} catch (Exception e) {
			return "";
		}
	}
}
