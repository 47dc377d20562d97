/*
 * Fetches the latest version info synchronously in the background and, on the UI thread, compares
 * its version code with the installed package's version code. When the server's code is higher it
 * records that a new version exists and shows a confirm dialog that can start the update through
 * MainActivity. The Boolean argument chooses the about screen or the main activity as context, and
 * whether an up-to-date toast is shown.
 */
package com.velvivo.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.highversion.AsyncHttpResponseHandler;
import com.loopj.android.http.highversion.SyncHttpClient;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.AboutBabyzoneActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.bean.Version;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.view.CustomToast;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.ConfirmDialog;

import org.apache.http.Header;

/**
 * 升级版本
 */
public class UpdateApkAsyncTask extends AsyncTask<Boolean, Void, Version> {

	private static String TAG = "UpdateApkAsyncTask";
	/**
	 * True when started for a manual check: the about activity becomes the context and the
	 * up-to-date toast is allowed.
	 */
	private boolean isTip;

	/**
	 * Starts as a default Version, so a failed or non-200 response returns this object unchanged.
	 */
	private Version version = new Version();

	@Override
	protected Version doInBackground(Boolean... holly) {
		// Only the first argument is read, so the task must be executed with at least one Boolean.
		isTip = holly[0];
		SyncHttpClient syncHttpClient = AsyncHttpClientFactory.createSyncHttpClient();
		syncHttpClient.get("https://m.app.example/support/version", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					String text = new String(responseBody);
					// The body is parsed only on status 200 and replaces the default version.
					version = JSON.parseObject(text, Version.class);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
		return version;
	}

	@Override
	protected void onPostExecute(final Version result) {
		Context context = isTip ? AboutBabyzoneActivity.getInstance() : MainActivity.getInstance();
		int versionCode = getVersionCode(VelvivoApp.getInstance());
		// Both codes must be positive, otherwise nothing happens, not even the hasNewVersion flag.
		// Example: installed 12 and server 13 shows the dialog; server 12 clears the flag and, on
		// a manual check, shows the toast.
		if (result.getVersionCode() > 0 && versionCode > 0) {
			if (versionCode < result.getVersionCode()) {
                VelvivoApp.getInstance().setHasNewVersion(true);
				ConfirmDialog dialog = new ConfirmDialog(context, R.style.listview_AlertDialog_style,new ChoiceGroupsDialog.DialogDoneListener() {
					@Override
					public void onDone(Object object) {
                        // The version info is stored before updateApk is called, and only when the
                        // main activity exists.
                        if(MainActivity.getInstance()!=null){
                            VelvivoApp.getInstance().setVersionInfo(result);
                            MainActivity.getInstance().updateApk();
                        }
					}

					@Override
					public void onCancle() {

					}
				},"立即更新","暂不更新");
				dialog.setTitle("软件更新");
				dialog.setContent("发现童学会新版本："+result.getVersionName()+" \n"+result.getVersionDescription()+"\n是否立刻更新?");
				dialog.show();
			} else {
                VelvivoApp.getInstance().setHasNewVersion(false);
				if (isTip) {
					CustomToast.showToast(context, "当前版本：" + getVersionName(context) + "已经是最新版本！", CustomToast.SHOW_TIME);
				}
			}
		}

	}

	/**
	 * 获取版本号
	 */
	public static int getVersionCode(Context context) {
		// Stays -1 when the package lookup fails, which the caller's positive check treats as
		// unknown.
		int versionCode = -1;
		try {
			// The package name is fixed to com.velvivo rather than taken from the context.
			versionCode = context.getPackageManager().getPackageInfo("com.velvivo", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return versionCode;
	}

	/**
	 * 获取版本名称
	 */
	public static String getVersionName(Context context) {
		// Stays empty when the package lookup fails, so the toast then shows no version name.
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo("com.velvivo", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return versionName;
	}

}
