/*
 * Sends only error-level messages to logcat through Log.e; every other level and flush do nothing.
 * A single instance is created lazily by the holder class on the first getInstance call, and
 * LogConfig.enableLogcat registers it with LogManager.
 */
package com.cydalin.common.log;

import android.util.Log;

/**
 * 输出日志到 logcat，只输出 error 级别
 */
public final class AndroidLogger implements Logger {
	private AndroidLogger() {}

	@Override
	public void flush() {

	}

	@Override
	public void debug(String tag, String msg) {
	}
	
	@Override
	public void verbose(String tag, String msg) {
	}
	
	@Override
	public void warn(String tag, String msg) {
	}

	@Override
	public void info(String tag, String msg) {
	}

	@Override
	public void error(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	@Override
	public String toString() {
		return "AndroidLogger";
	}

	private static class AndroidLoggerHolder {
		private static final AndroidLogger INSTANCE = new AndroidLogger();
	}

	public static AndroidLogger getInstance() {
		return AndroidLoggerHolder.INSTANCE;
	}
}
