package com.wellazo.navigation.application;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 程序崩溃处理：将未捕获的异常写入日志文件，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;
	// 原来的未捕获异常处理器
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * 注册为默认的未捕获异常处理器
	 * @param context
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		// Each new main screen calls init again, and the handler must not hand on to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfo(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 保存崩溃信息到 crash-时间.log（应用的外部文件目录，不可用时为内部文件目录）
	 */
	private void saveCrashInfo(Thread thread, Throwable ex) {
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		File dir = mContext.getExternalFilesDir(null);
		if (dir == null) {
			dir = mContext.getFilesDir();
		}
		File file = new File(dir, "crash-" + time + ".log");
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(file, true));
			pw.println(time + " " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
			Log.e(TAG, "crash saved to " + file.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "saving the crash failed", e);
		}
	}
}
