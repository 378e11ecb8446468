/*
 * Static entry point for logging: init creates the single LogConfig, LogConfig.load registers
 * Logger targets here, and each level method compares its level with config.level before passing
 * the message to every registered logger and then calling flush. init must run before any logging
 * call, since config is read without a null check. error, warn and debug put the caller's source
 * location in front of the message; info and verbose send it unchanged.
 */
package com.cydalin.common.log;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 日志入口。
 * 通过 {@link #init(Context)} 创建 {@link com.cydalin.common.log.LogConfig}，
 * LogManager 只负责检查 level，并把日志分发给已注册的 {@link com.cydalin.common.log.Logger}，
 * 由负责输出的对象进行格式化并处理。
 * level 为 LogConfig.LEVEL_NAMES 的下标：0=V, 1=D, 2=I, 3=W, 4=E
 */
public final class LogManager {
	/**
	 * 日志配置
	 */
	static LogConfig config;
	/**
	 * A copy-on-write list lets logging threads iterate while load registers new targets.
	 */
	static final CopyOnWriteArrayList<Logger> listeners = new CopyOnWriteArrayList<>();

	private static boolean enabled;

	static{
		// Caller location lookup stays on unless AsyncLogger's class name contains "StreamLog".
		enabled = !AsyncLogger.class.getName().contains("StreamLog");
	}

	//禁止实例化
	private LogManager() {}

	public static LogConfig getConfig(){
		return config;
	}
	public static void error(String tag, String message){
		// Example: at level 1 (D), error, warn, info and debug pass and only verbose returns
		// early.
		if(config.level > 4) return;

		message = callerLocation()+ "-----" + message;
        for (Logger log : listeners) {
            log.error(tag, message);
            log.flush();
        }
	}

	public static void info(String tag, String message){
		if(config.level > 2) return;

		for (Logger log : listeners) {
			log.info(tag, message);
			log.flush();
		}
	}

	public static void verbose(String tag, String message){
		if(config.level > 0) return;

		for (Logger log : listeners) {
			log.verbose(tag, message);
			log.flush();
		}
	}

	public static void warn(String tag, String message){
		if(config.level > 3) return;

		message = callerLocation() + "-----" + message;
		for (Logger log : listeners) {
			log.warn(tag, message);
			log.flush();
		}
	}

	public static LogConfig init(Context context) {
		if (config == null)
			config = new LogConfig(context);
		return config;
	}


    public static void debug(String tag, String message) {
		if(config.level > 1) return;

		message = callerLocation() + "-----" + message;
        for (Logger log : listeners) {
            log.debug(tag, message);
            log.flush();
        }
    }

    static synchronized void register(Logger logger){
		listeners.add(logger);
	}

	static boolean isRegistered(Logger logger){
		return listeners.contains(logger);
	}

	/**
	 * Get the location of the first caller outside of this class.
	 *
	 * @return "at (file:line)" of the caller, or an empty string when disabled
	 */
	public static String callerLocation() {
		if(!enabled) return "";

		final Thread thread = Thread.currentThread();
		StackTraceElement[] stackTraces = thread.getStackTrace();
		if (stackTraces == null) return null;
		StackTraceElement stackTrace = null;
		// Walks the stack from the top, skipping native frames and frames of Thread (getStackTrace
		// itself) and of LogManager, so the first frame left is the code that called a logging
		// method.
		for (StackTraceElement e : stackTraces) {
			if (e.isNativeMethod()) continue;

			if (!e.getClassName().equals(Thread.class.getName())
					&& !e.getClassName().equals(LogManager.class.getName())) {
				stackTrace = e;
				break;
			}
		}

		if (stackTrace == null) return null;
		return "at (" + stackTrace.getFileName()+ ":" + stackTrace.getLineNumber() + ")";
	}
}
