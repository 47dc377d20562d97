package com.velvivo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes error reports to files that can then be sent to the server.
 */
public class DebugUtil {

	/**
	 * Writes the app version, the device and the throwable's stack trace to a new file in the
	 * app's external files folder "debug" (the internal files folder when there is no external
	 * storage) and returns its path, or null when the file cannot be written.
	 */
	public static String savaInfoToSD(Context context, Throwable ex) {
		StringBuilder sb = new StringBuilder();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("versionName=").append(pi.versionName).append('\n');
			sb.append("versionCode=").append(pi.versionCode).append('\n');
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.append("model=").append(Build.MODEL).append('\n');
		sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
		sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
		sb.append("release=").append(Build.VERSION.RELEASE).append('\n');
		sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())).append('\n');
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.close();
		sb.append(writer.toString());

		File dir = context.getExternalFilesDir("debug");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "debug");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "debug-" + System.currentTimeMillis() + ".log");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(sb.toString().getBytes("UTF-8"));
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
