package com.velvivo;

import android.content.Context;

import java.io.File;

/**
 * Local folders of the app. Each path ends with "/" so callers append a file name, and each folder
 * is created on first use. They sit in the app's external files folder, or in its internal files
 * folder when no external storage is mounted.
 */
public class Constants {

	/** Avatars: "H_<ms>.png" full crops and "<ms>.png" small copies. */
	public static String getHeadImageDir() {
		return getDir("head");
	}

	/** Chat images ("<name>", "p_<name>") and post image thumbnails and previews. */
	public static String getThumbnailImageDir() {
		return getDir("thumbnail");
	}

	/** Pictures the user takes or saves from the app. */
	public static String getUserImageDir() {
		return getDir("image");
	}

	/** Camera output waiting to be cropped. */
	public static String getTempDir() {
		return getDir("temp");
	}

	private static String getDir(String name) {
		Context context = VelvivoApp.getInstance();
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, name);
		dir.mkdirs();
		return dir.getPath() + "/";
	}
}
