/*
 * Provides two kinds of logging. Static wrappers around android.util.Log print only while the
 * global DEBUG flag is set, and setConfig reads that flag from the app's manifest meta-data. A
 * lazily created instance appends JSON-like records to a text file on external storage and can
 * read that file back and print it to logcat. Each record write opens the writer through
 * openLogFile, writes key-value pairs separated by blank lines, flushes, and closes the writer in
 * finally, so a fresh append writer is built for every record.
 */
package com.cyveren.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	private static Logger instance;

	/**
	 * Starts as true, so everything logs and file records are written until setConfig has run.
	 */
	public static boolean DEBUG = true;

	public static final String LOG_TAG = "Cyveren_Pad";// 打印log信息用的TAG

	private static final String LOG_FILE_DIR = Environment
			.getExternalStorageDirectory().toString()
			+ "/"
			+ "cyveren/";// log存放位置
	private static final String LOG_FILE_NAME = LOG_FILE_DIR + "log.txt";// 日志文件存放路径

	public static final int LEVEL_FATAL = 100; // 最高等级
	public static final int LEVEL_IMPORTANT = 200;// 次高等级
	public static final int LEVEL_NORMAL = 300;// 普遍等级

	/**
	 * Written after every key-value pair and after each stack frame; it is two CR-LF pairs, so
	 * each item is followed by an empty line.
	 */
	private static final String LFCR = "\r\n\r\n";// 回车及换行
	/**
	 * Guards only the file read in uploadLog; the write methods synchronize on the instance
	 * instead.
	 */
	private static final Object uploadLock = new Object();

	private static final String TAG_START = "tag";
	private static final String TAG_TIME = "time";
	private static final String TAG_DEVICE = "device";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_LEVEL = "level";
	private static final String TAG_UID = "uid";
	private static final String TAG_CLIENT_VER = "product";
	private static final String TAG_USER_PHONE = "phone";

	private static Context context;

	private Logger() {

	}

	/**
	 * Bundle.getBoolean yields false when the DEBUG key is absent; a manifest without meta-data
	 * makes metaData null, and a null context fails at getPackageName, and both
	 * NullPointerExceptions switch DEBUG off. The log call just below still follows the previous
	 * flag value.
	 */
	public static void setConfig(Context context) {
		try {
			Logger.e("context : " + context.getPackageName());
			PackageManager pm = context.getPackageManager();

			ApplicationInfo appInfo = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Logger.DEBUG = appInfo.metaData.getBoolean("DEBUG");

		} catch (PackageManager.NameNotFoundException e) {
			Logger.DEBUG = false;
		} catch (NullPointerException e) {
			Logger.DEBUG = false;
		}

	}

	public static void d(String tag, String msg) {
		if (DEBUG == true) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG == true) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG == true) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG == true) {
			Log.e(tag, msg);
		}
	}

	public static void d(String msg) {

		if (DEBUG == true) {
			Log.d(LOG_TAG, msg);
		}

	}

	public static void i(String msg) {

		if (DEBUG == true) {
			Log.i(LOG_TAG, msg);
		}

	}

	public static void w(String msg) {

		if (DEBUG == true) {
			Log.w(LOG_TAG, msg);
		}

	}

	/**
	 * Prints to standard error rather than through Log, so no tag is attached.
	 */
	public static void w(Throwable e) {
		if (DEBUG == true) {
			e.printStackTrace();
		}
	}

	public static void e(String msg) {
		if (DEBUG == true) {
			Log.e(LOG_TAG, msg);
		}
	}

	/**
	 * Lazy creation is not synchronized, and the context is overwritten on every call, so the
	 * latest caller's context replaces any earlier one.
	 */
	public static Logger getInstance(Context c) {
		if (instance == null) {
			instance = new Logger();
		}
		context = c;
		return instance;
	}

	/**
	 * 获取异常日志字符串
	 * 
	 * @param e
	 * @return
	 */
	private String exceptionToString(Throwable e) {
		// A null message is appended as the text "null"; then each stack frame follows, each on
		// its own line with an empty line after it.
		StringBuilder sb = new StringBuilder();
		sb.append(e.getMessage());
		sb.append(LFCR);

		StackTraceElement[] se = e.getStackTrace();
		for (int i = 0; i < se.length; i++) {
			sb.append(se[i].toString());
			sb.append(LFCR);
		}
		return sb.toString();
	}

	private String getCurrentTimeString() {
		// A new formatter is built per call, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 获取当前时间
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	private OutputStreamWriter fileWriter;
	private File logFile;

	/**
	 * open log file and get an OutputStreamWriter stream writer
	 * 
	 * @return
	 * @throws Exception
	 */
	private synchronized OutputStreamWriter openLogFile() throws Exception {

		// mkdir creates only the last directory level and its result is ignored; if the file still
		// cannot be opened, FileOutputStream throws and the calling method catches it.
		File dic = new File(LOG_FILE_DIR);
		if (!dic.exists()) {
			dic.mkdir();
		}
		if (logFile == null) {
			logFile = new File(LOG_FILE_NAME);
		}
		if (fileWriter == null) {
			// Append mode makes records accumulate across opens; FileOutputStream creates a
			// missing file itself, so the createNewFile step below normally finds the file already
			// present.
			fileWriter = new OutputStreamWriter(new FileOutputStream(logFile,
					true), "utf-8");

		}

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {

			}
		}

		return this.fileWriter;
	}

	/**
	 * close log file
	 * 
	 * @throws Exception
	 */
	private synchronized void closeFile() throws Exception {
		if (fileWriter != null) {
			fileWriter.close();
			// Clearing the field makes the next openLogFile build a new writer; logFile is kept.
			fileWriter = null;
		}
	}

	/**
	 * delete log file
	 * 
	 * @throws Exception
	 */
	private synchronized void deleteFile() throws Exception {
		// Does nothing until an openLogFile call has set logFile.
		if (logFile != null && logFile.exists()) {
			logFile.delete();
		}
	}

	private void writeKeyAndValue(OutputStreamWriter writer,
			String key, String value) throws IOException {
		writer.write(buildKeyAndValue(key, value));
	}

	/**
	 * build string KEY:VALUE
	 * 
	 * @param key
	 * @param str
	 * @return
	 */
	public static String buildKeyAndValue(String key, String str) {
		// Values are inserted as they are, with no escaping, and a trailing comma is always added;
		// for example, key "level" and value "300" give "level":"300",.
		return "\"" + key + "\":\"" + str + "\",";
	}

	/**
	 * 记录异常信息
	 * 
	 * @param t
	 */
	public synchronized void err(Throwable t) {
		// Writes a fixed record tagged UncaughtException with time, device and LEVEL_NORMAL. The
		// writer is closed in finally whether or not writing succeeded, and an error while closing
		// is ignored.
		if (DEBUG == true) {

			try {
				OutputStreamWriter fileWriter = openLogFile();
				fileWriter.write("{");

				writeKeyAndValue(fileWriter, TAG_START, "UncaughtException");
				fileWriter.write(LFCR);

				writeKeyAndValue(fileWriter, TAG_TIME, getCurrentTimeString());
				fileWriter.write(LFCR);

				// Build.VERSION.SDK is the API level as a string, followed by the release name.
				writeKeyAndValue(fileWriter, TAG_DEVICE, Build.MODEL + " "
						+ Build.VERSION.SDK + " " + Build.VERSION.RELEASE);
				fileWriter.write(LFCR);

				writeKeyAndValue(fileWriter, TAG_LEVEL,
						String.valueOf(LEVEL_NORMAL));
				fileWriter.write(LFCR);

				fileWriter.write("},");
				fileWriter.write(LFCR);

				fileWriter.flush();

			} catch (Exception e) {

				e.printStackTrace();

			} finally {
				try {
					closeFile();
				} catch (Exception e) {

				}
			}

		} // end of "if DEBUG == true"

	}

	/**
	 * 记录信息 (下标记)
	 * 
	 * @param TAG
	 * @param info
	 * @param level
	 */
	public synchronized void info(String TAG, String info, int level) {
		// Unlike err, an empty line follows the opening brace and the caller's tag and level are
		// recorded.
		if (DEBUG == true) {

			try {
				OutputStreamWriter fileWriter = openLogFile();
				fileWriter.write("{");

				fileWriter.write(LFCR);
				writeKeyAndValue(fileWriter, TAG_START, TAG);
				fileWriter.write(LFCR);

				writeKeyAndValue(fileWriter, TAG_TIME, getCurrentTimeString());
				fileWriter.write(LFCR);

				writeKeyAndValue(fileWriter, TAG_DEVICE, Build.MODEL + " "
						+ Build.VERSION.SDK + " " + Build.VERSION.RELEASE);
				fileWriter.write(LFCR);

				// No separator follows the content pair, so content and level end up on the same
				// line.
				writeKeyAndValue(fileWriter, TAG_CONTENT, info);

				writeKeyAndValue(fileWriter, TAG_LEVEL, String.valueOf(level));
				fileWriter.write(LFCR);

				fileWriter.write("},");
				fileWriter.write(LFCR);

				fileWriter.flush();

			} catch (Exception e) {

				e.printStackTrace();

			} finally {
				try {
					closeFile();
				} catch (Exception e) {

				}
			}

		} // end of "if DEBUG == true"

	}

	private Boolean isUploading = false;

	/**
	 * 读取本地日志文件并打印其内容
	 */
	public void uploadLog() {

		// A call made while another is reading returns at once; the flag is cleared when done.
		synchronized (this) {
			// Checking and setting the flag inside one synchronized block keeps two callers from
			// both passing the check.
			if (isUploading) {
				return;
			}
			isUploading = true;
		}

		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {

			// Called so that logFile is set and the file exists before reading; the append writer
			// it opens is released by closeFile in finally.
			openLogFile();

			String result = "";
			synchronized (uploadLock) {

				is = new FileInputStream(logFile);
				// Lines are joined with no separator, so the empty lines between pairs vanish and
				// the whole file becomes one string.
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						is, "utf-8"));
				String tempLine = rd.readLine();
				StringBuffer tempStr = new StringBuffer();
				while (tempLine != null) {
					tempStr.append(tempLine);
					tempLine = rd.readLine();
				}
				result = tempStr.toString();
			}

			// Printed through Log directly, so this output ignores the DEBUG flag.
			Log.d("UMessage", "Log Message: " + result);

			if (result != null && !result.trim().equals("")) {
				// the log content is only printed, nothing is sent
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				if (is != null) {
					is.close();
				}

				if (baos != null) {
					baos.close();
				}

				closeFile();

			} catch (Exception e) {
			}
			// Reset in finally so that a failed read does not block later calls.
			synchronized (this) {
				isUploading = false;
			}

		}

	}


	/**
	 * Each byte count is divided by 1024 twice to get megabytes as a float; for example, 8388608
	 * bytes prints as 8.0. It goes through Logger.e, so it prints only while DEBUG is set.
	 */
	public static void memory() {
		Logger.e("Free : " + (float) Runtime.getRuntime().freeMemory() / 1024
				/ 1024 + "MB====>Total : "
				+ (float) Runtime.getRuntime().totalMemory() / 1024 / 1024
				+ "MB====>");
	}

}
