/*
 * Holds the logging settings and turns them into registered loggers. load reads logger.cfg from
 * the app's files directory, or writes a defaults file when it is absent. It then resolves the log
 * directory, registers logcat and/or file output from log_output_type, and fills the tag list.
 * LogManager reads level to filter messages, and FileLogger reads the directory and calls format
 * while writing. level is an index into LEVEL_NAMES, so format and LogManager both depend on that
 * order.
 */
package com.cydalin.common.log;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cydalin.common.permissions.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class LogConfig {
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.US);
	public final Context context;
	//[V/D/I/W/E]这几个符号的次序很重要。
	public static final String[] LEVEL_NAMES = {"V", "D", "I", "W", "E"};

	/**
	 * Lowest level LogManager passes on; 1 means D, so verbose messages are dropped.
	 */
	public int level = 1;
	private long fileSizeLimit = FileLogger.DEFAULT_LOG_FILE_SIZE;
	private int fileCountLimit = FileLogger.DEFAULT_LOG_FILE_NUMBER;

	public ArrayList<String> tags = new ArrayList<>();
	private String logDir;
	private boolean savedInInternal;
	private final File configFile;

	LogConfig(Context context) {
		this.context = context;
		this.configFile = new File(this.context.getFilesDir(), "logger.cfg");
	}

	/**
	 * Internal storage is forced when write-external-storage permission is missing, whatever the
	 * config says. isWritableDir tries to create the directory if it is not writable, and its
	 * result leaves logDir unchanged.
	 */
	private void resolveLogDir() {
		if(!PermissionUtils.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			savedInInternal = true;
		}
		if (savedInInternal) {
			logDir = context.getFilesDir().getAbsolutePath() + File.separator + "log";
		}  else {
			logDir = Environment.getExternalStorageDirectory() + File.separator
					+ context.getPackageName() + File.separator + "log";
		}

		isWritableDir(logDir);
	}

	public LogConfig setLevel(int level){
		this.level = level;
		return this;
	}

	public LogConfig enableLogcat(){
		addLogger(AndroidLogger.getInstance());
		return this;
	}

	public int getMaxFileCount() {
		return fileCountLimit;
	}

	public long getMaxFileSize() {
		return fileSizeLimit;
	}

	public String getLogDir() {
		return logDir;
	}

	public void load() {
		boolean configExists = configFile.exists();
		if(!configExists) {//try to create it
			FileUtils.create(configFile);
		}

		Properties props = new Properties();
		String type = "system";
		// Fields are reset to defaults before reading, so values from an earlier load do not carry
		// over when keys are missing or reading fails.
		level = 1;

		fileSizeLimit = FileLogger.DEFAULT_LOG_FILE_SIZE;
		fileCountLimit = FileLogger.DEFAULT_LOG_FILE_NUMBER;

		// Internal storage is the default; with an existing file it stays internal only when the
		// key reads exactly "true".
		savedInInternal = true;

		String strTags = "";
		String extraTags = "";
		try {
			if (!configExists) {
				props.setProperty("log_output_type", type);
				props.setProperty("log_level_type", level+"");
				props.setProperty("log_tag_type", "");
				props.setProperty("log_extra_tags", extraTags);
				props.setProperty("log_file_size", fileSizeLimit +"");
				props.setProperty("log_file_number", fileCountLimit +"");
				props.setProperty("log_saved_in_internal_storage", Boolean.toString(savedInInternal));
				try (FileOutputStream out = new FileOutputStream(configFile)) {
					props.store(out, "");
				}
			} else {
				try (FileInputStream in = new FileInputStream(configFile)) {
					props.load(in);
				}
				type = props.getProperty("log_output_type");
				level = readLevel(props, configFile);
				strTags = props.getProperty("log_tag_type");
				extraTags = props.getProperty("log_extra_tags");
				fileSizeLimit = readFileSize(props, configFile);
				fileCountLimit = readFileCount(props, configFile);
				savedInInternal = "true".equals(props.getProperty("log_saved_in_internal_storage"));
			}
		} catch (Exception e) {
			// After a failure, settings already read are kept and the rest keep the defaults set
			// above, so the output setup below still runs.
			e.printStackTrace();
		}

		resolveLogDir();
		applyOutputTypes(type);

		applyTags(strTags);
		if(!TextUtils.isEmpty(extraTags)){
			List<String> l = Arrays.asList(extraTags.split("-"));
		}
	}

	/**
	 * Each comma-separated token registers a logger: "system" adds logcat, and any other token,
	 * "file" included, starts the file logger. Tokens are not trimmed, so "file, system" starts
	 * the file logger twice, which restarts its writer, and enables no logcat. A missing key
	 * leaves type null; its split throws, and the fallback is logcat only.
	 */
	private void applyOutputTypes(String type) {
		String[] types;
		try {
			//'file', 'system' or a comma-separated combination of them
			types = type.split(",");
			final List<String> ss = Arrays.asList(type);
			String res = "get types=" + ss;
		}catch (Exception e){
			types = new String[]{"system"};
		}
		for (String str : types) {
			switch (str){
				case "system":
					enableLogcat();
					break;
				case "file":
					enableFileLogger();
					break;
				default:
					enableFileLogger();
					break;
			}
		}
	}

	private void applyTags(String strTags) {
		tags.clear();
		if(strTags == null || strTags.isEmpty()) return;
		String[] tagNames;
		try {
			tagNames = strTags.split(",");
		}catch (Exception e){
			tagNames = new String[]{"SpLogger"};
		}
		for (String str : tagNames) {
			tags.add(str);
		}
	}

	/**
	 * Registration is skipped when the logger is already listed, so repeated enable calls do not
	 * duplicate output.
	 */
	public LogConfig addLogger(Logger logger){
		if(!LogManager.isRegistered(logger)) {
			LogManager.register(logger);
		}
		return this;
	}

	public LogConfig enableFileLogger() {
		FileLogger logger = FileLogger.getInstance();
		// start restarts the writer thread on every call, even when the logger is already running.
		logger.start();
		addLogger(logger);
		return this;
	}

	/**
	 * A missing or non-numeric value falls back to the default, and the repaired properties are
	 * saved back to the config file. Example: log_file_size=abc gives 5242880, which is then
	 * written to the file.
	 */
	private long readFileSize(Properties props, File configFile) {
		long limit = FileLogger.DEFAULT_LOG_FILE_SIZE;
		try {
			limit = Long.valueOf(props.getProperty("log_file_size"));
		} catch (Exception e) {
			e.printStackTrace();
			props.setProperty("log_file_size", "" + limit);
			try (FileOutputStream out = new FileOutputStream(configFile)) {
				props.store(out, "");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return limit;
	}

	public String format(int level, String tag,
						 String message) {
		// Returns null for a level past E. Example: format(2, "Net", "ok") gives "<timestamp>:
		// I/Net: ok" followed by CRLF.
		if(level >= LEVEL_NAMES.length) return null;
		return String.format("%s: %s/%s: %s\r\n",
				DATE_FORMAT.format(new Date()),
				LEVEL_NAMES[level], tag, message);
	}

	/**
	 * Same repair-and-save fallback as readFileSize, with a default of 50.
	 */
	private int readFileCount(Properties props, File configFile) {
		int fileCount = FileLogger.DEFAULT_LOG_FILE_NUMBER;
		try {
			fileCount = Integer.valueOf(props.getProperty("log_file_number"));
		} catch (Exception e) {
			e.printStackTrace();
			props.setProperty("log_file_number", "" + fileCount);
			try (FileOutputStream out = new FileOutputStream(configFile)) {
				props.store(out, "");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return fileCount;
	}

	/**
	 * Check whether the {@code dirPath} is writable, otherwise try to create it.
	 *
	 * @param dirPath the dir
	 * @return true if the dir is writable or was created; otherwise, return false.
	 */
	private static boolean isWritableDir(String dirPath) {
		return FileUtils.isWritable(dirPath) || FileUtils.create(dirPath);
	}

	/**
	 * Same fallback, with a default of 1 (D).
	 */
	private int readLevel(Properties props, File configFile) {
		int level = 1;
		try {
			level = Integer.valueOf(props.getProperty("log_level_type"));
		} catch (Exception e) {
			e.printStackTrace();
			props.setProperty("log_level_type", "" + level);
			try (FileOutputStream out = new FileOutputStream(configFile)) {
				props.store(out, "");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return level;
	}

}
