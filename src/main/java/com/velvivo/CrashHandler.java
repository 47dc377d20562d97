package com.velvivo;

import android.content.Context;

import com.velvivo.util.DebugUtil;

/**
 * Writes every uncaught exception to the error log through DebugUtil, then hands it on to the
 * handler that was installed before, so the process still ends as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void setCustomCrashHanler(Context context) {
		this.context = context;
		// Installed once per process: a second call must not make this handler its own successor.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			DebugUtil.savaInfoToSD(context, ex);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
