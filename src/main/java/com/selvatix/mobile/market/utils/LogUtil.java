/*
 * Routes messages to android.util.Log under fixed tags for general, info, network and controller
 * output. A DEBUG constant gates every method.
 */
package com.selvatix.mobile.market.utils;

import android.util.Log;

public class LogUtil {

	/**
	 * 是否打开DEBUG日志
	 */
	private static final boolean DEBUG = true;

	/**
	 * 打印DEBUG日志
	 */
	public static void d(String s) {
		if (DEBUG) {
			Log.d("selvatix", s);
		}
	}

	/**
	 * 打印INFO日志
	 */
	public static void i(String s) {
		if (DEBUG) {
			Log.i("info_selvatix", s);
		}
	}

	/**
	 * 打印网络请求相关的日志
	 * 
	 * @param s
	 */
	public static void http(String s) {
		if (DEBUG) {
			Log.d("http_selvatix", s);
		}
	}

	/**
	 * 打印手柄控制相关的日志
	 * 
	 * @param s
	 */
	public static void controller(String s) {
		if (DEBUG) {
			Log.d("controller", s);
		}
	}

	/**
	 * 以指定的TAG打印DEBUG日志
	 * 
	 * @param s
	 * @param ss
	 */
	public static void d(String s, String ss) {
		if (DEBUG) {
			// Note the argument order: the message comes first and the tag second.
			Log.d(ss, s);
		}
	}
}
