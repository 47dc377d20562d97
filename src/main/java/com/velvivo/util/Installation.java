/*
 * Builds a device identifier by joining the telephony device id, the build serial and the Android
 * ID, then passing the result through EncryptUtils.md5Digest. If that call throws either checked
 * exception, the raw telephony device id is returned instead.
 */
package com.velvivo.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class Installation {

	/**
	 * 生成设备号
	 */
	public static String createInstallationId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String serialNumber = Build.SERIAL;
		String InstallationId = device_id;

		try {
			InstallationId = EncryptUtils.md5Digest(device_id + serialNumber + android_id);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return InstallationId;
	}
}
