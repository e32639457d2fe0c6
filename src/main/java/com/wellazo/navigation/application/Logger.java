package com.wellazo.navigation.application;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

	/**
	 * 输出调试日志
	 * @param tag	标签
	 * @param msg	内容
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
