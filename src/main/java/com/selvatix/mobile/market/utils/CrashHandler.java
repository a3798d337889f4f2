/*
 * Installs itself as the process-wide default uncaught-exception handler. init must run with a
 * Context before any crash, because saveCrashInfo reads mContext. On a crash it logs to Logcat,
 * writes the thread name and stack trace to a timestamped file, then passes the same thread and
 * throwable to the handler that was installed before it.
 */
package com.selvatix.mobile.market.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常处理：把异常堆栈写入 <files>/crash/ 下的日志文件，再交给系统原来的处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// 重复 init 时不能把自己当成原处理器
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		// The file is written before delegating, because the previous handler may end the process.
		saveCrashInfo(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		try {
			File dir = new File(mContext.getFilesDir(), "crash");
			dir.mkdirs();
			// The name has one-second resolution. Two crashes in the same second get the same file
			// name, and FileWriter without append overwrites the first.
			String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
			PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
			try {
				writer.println("thread: " + thread.getName());
				ex.printStackTrace(writer);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			// Write failures are only logged, so delegation to the previous handler still happens.
			Log.e(TAG, "save crash info failed", e);
		}
	}
}
