/*
 * Shows a fading splash screen, then opens the guide, the login screen or the main screen. A
 * relaunch of an existing task closes at once. A launcher shortcut is installed once, tracked by a
 * preference flag. When both a stored account and password are present, the user is set as
 * current, the group contacts request starts, and the fade lasts 2000 ms instead of 1000. The
 * animation's end listener picks the next screen. Meanwhile a background thread preloads the
 * emoji, app panel and guide data.
 */
package com.velvivo.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.loopj.android.http.highversion.AsyncHttpClient;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.util.AppPanelUtil;
import com.velvivo.util.FaceUtil;
import com.velvivo.util.GuideUtil;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ResponseJsonParseUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动画面
 */
public class AppStartActivity extends Activity {

	private Context context;
	private boolean contactInit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was brought forward, so the splash
		// closes rather than running its routing a second time.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		context = this;
		View view = View.inflate(this, R.layout.start, null);
		RelativeLayout welcome = (RelativeLayout) view
				.findViewById(R.id.app_start_view);
		setContentView(welcome);
		int duration = 1000;
		if (!hasShortCut())
			addShortcut();

		String username = PreferencesUtil.getString(context, "userAccount",
				"share_current_login_user_info");
		String password = PreferencesUtil.getString(context, "password",
				"share_current_login_user_info");
		// Both strings must be non-null and non-empty; if either is missing, the animation end
		// leads to LoginActivity.
		final boolean isLogin = username != null && !username.equals("")
				&& password != null && !password.equals("");
		if (isLogin) {
			duration = 2000;
			// This must come before initGroupContact, which keys its stored timestamp by
			// VelvivoApp.getCurrentUser().
			VelvivoApp.getInstance().setCurrentUser(username);
			initGroupContact();
		}
		AlphaAnimation alpha = new AlphaAnimation(0.3f, 1.0f);
		alpha.setDuration(duration);
		view.startAnimation(alpha);

		alpha.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The guide is chosen whenever "start_guid" is false, whatever the login state;
				// only after that does isLogin pick login or main.
				if (PreferencesUtil.getBoolean(getApplicationContext(),
						"start_guid") == false) {
					Intent i = new Intent(getApplicationContext(),
							GuideActivity.class);
					startActivity(i);
				} else {
					if (!isLogin) {
						redirect();
					} else {
						redirectMain();
					}
				}
			}
		});

		// Preloading runs off the UI thread, in parallel with the fade, so the animation is not
		// held up by it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initFace();
			}
		}).start();

	}

	protected void redirect() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void redirectMain() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("isAutoLogin", true);
		startActivity(intent);
		finish();
	}

	private void initFace() {
		FaceUtil.getInstance().preInitEmoji(this);
		AppPanelUtil.getInstance().preInitAppPanel(this);
		GuideUtil.getInstance().initGuide(this);
	}


	private void initGroupContact() {
		final long now = System.currentTimeMillis();
		final long lastModifyTime = PreferencesUtil.getLong(
				VelvivoApp.getInstance(), "contacts_last_modify_time",
				VelvivoApp.getCurrentUser());
		AsyncHttpClient client = AsyncHttpClientFactory.createClient();
		// The server gets the time of this user's last successful load, taken from preferences, in
		// the lastModified header.
		client.addHeader("lastModified", String.valueOf(lastModifyTime));
		client.get("http://m.school-app.example/support/contacts/groups",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						// Only status 200 stores a new timestamp and parses the groups; any other
						// success code leaves stored state untouched.
						switch (statusCode) {
						case 200:
							PreferencesUtil.putLong(VelvivoApp.getInstance(),
									"contacts_last_modify_time",
									System.currentTimeMillis(),
									VelvivoApp.getCurrentUser());
							ResponseJsonParseUtil.parseGroupContacts(response);
							VelvivoApp.getInstance().setLastLoadContactsTime(
									System.currentTimeMillis());
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A 404 still records a load time in VelvivoApp, but not the preference
						// timestamp; all other failures change nothing.
						switch (statusCode) {
						case 404:
							VelvivoApp.getInstance().setLastLoadContactsTime(
									System.currentTimeMillis());
							break;

						default:
							break;
						}
					}

				});
	}

	private boolean hasShortCut() {
		return PreferencesUtil.getBoolean(context, "hasShortCut");
	}

	private void addShortcut() {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		// getLocalClassName gives the name relative to the package, e.g.
		// "activity.AppStartActivity", so the component becomes
		// "com.velvivo.activity.AppStartActivity" and the shortcut relaunches this splash.
		ComponentName comp = new ComponentName(this.getPackageName(), this.getPackageName()+"." + getLocalClassName());
		Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,intent);
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		sendBroadcast(shortcut);
		// The flag is set right after the broadcast, whatever the launcher does, so the broadcast
		// is sent only once while preferences persist.
		PreferencesUtil.putBoolean(context, "hasShortCut", true);
	}
}
