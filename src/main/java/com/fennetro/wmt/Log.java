/*
 * Wraps android.util.Log: each level method turns the tag into WMT[tag], passes level letter, tag
 * and message to log(), and then calls the matching android.util.Log method with the same prefixed
 * tag.
 */
package com.fennetro.wmt;

import java.io.File;
import java.text.SimpleDateFormat;

public class Log {
	
	private static SimpleDateFormat DATA_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static File mLogFile = new File(Cfg.System.getExternalStorageDirectory(), "wmt.log");
	private static Object mLogMutex = new Object();
	
	public static void d(String tag, String msg) {
		tag = mkTag(tag);
		log("D", tag, msg);
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		tag = mkTag(tag);
		log("I", tag, msg);
		android.util.Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		tag = mkTag(tag);
		log("V", tag, msg);
		android.util.Log.v(tag, msg);
	}
	
	public static void e(String tag, String msg) {
		tag = mkTag(tag);
		log("E", tag, msg);
		android.util.Log.e(tag, msg);
	}
	
	public static void w(String tag, String msg) {
		tag = mkTag(tag);
		log("W", tag, msg);
		android.util.Log.w(tag, msg);
	}

	private static String mkTag(String tag) {
		return "WMT[" + tag + "]";
	}
	
	public static void log(String type, String tag, String msg) {
	}
}
