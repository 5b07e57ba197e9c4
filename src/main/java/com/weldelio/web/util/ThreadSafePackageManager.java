/*
 * Wraps a PackageManager so that its three forwarded lookups are synchronized on the wrapper, and
 * threads sharing one instance run them one at a time.
 */
package com.weldelio.web.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * PackageManager 的线程安全包装
 */
public class ThreadSafePackageManager {

	private final PackageManager packageManager;

	public ThreadSafePackageManager(PackageManager packageManager) {
		this.packageManager = packageManager;
	}

	/**
	 * NameNotFoundException from the wrapped manager is passed through unchanged.
	 */
	public synchronized PackageInfo getPackageInfo(String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return packageManager.getPackageInfo(packageName, flags);
	}

	public synchronized Intent getLaunchIntentForPackage(String packageName) {
		return packageManager.getLaunchIntentForPackage(packageName);
	}

	public synchronized List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		return packageManager.queryIntentActivities(intent, flags);
	}
}
