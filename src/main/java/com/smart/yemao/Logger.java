/*
 * Static wrappers over android.util.Log that drop debug and error lines unless the public, mutable
 * isEnabled flag is set.
 */
package com.smart.yemao;

import android.util.Log;

/**
 * 日志输出，仅在isEnabled为true时写入
 */
public class Logger {
	
	/**
	 * 是否输出日志
	 */
	public static boolean isEnabled = BuildConfig.DEBUG;
	
	public static void d(String tag, String msg) {
		if(isEnabled) Log.d(tag, msg);
	}
	
	public static void e(String tag, String msg) {
		if(isEnabled) Log.e(tag, msg);
	}
}
