/*
 * Sets the java.util.logging level of the given class's package logger: FINE in debug builds,
 * WARNING otherwise.
 */
package org.androidpn.client;

import com.telrilio.web.BuildConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 设置推送客户端的日志级别：调试版输出详细日志
 */
public class LogConfigurator {

	public static void configure(Class<?> cls) {
		Level level = BuildConfig.DEBUG ? Level.FINE : Level.WARNING;
		Logger.getLogger(cls.getPackage().getName()).setLevel(level);
	}
}
