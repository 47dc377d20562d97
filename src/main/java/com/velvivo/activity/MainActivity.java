/*
 * Hosts the five tab fragments, which are added once and then shown or hidden by selectTab. It
 * also owns a reply bar shared by the feed tab, and unread badges on the tabs. Creation builds the
 * tabs, fragments, reply bar and badges in that order, selects the feed tab, applies any location
 * left in the app's extra param, and starts the login-time tasks; onNewIntent applies a new
 * location the same way. A feed page asked for before the feed fragment has its pager is held in
 * pendingShowPage and applied on the next resume. The screen also downloads a new APK through
 * DownloadManager and opens the installer when that download completes.
 */
package com.velvivo.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.Version;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.fragment.AboutMeFragment;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.fragment.GroupContactsFragment;
import com.velvivo.fragment.PublicAccountFragment;
import com.velvivo.fragment.ShowTopFragment;
import com.velvivo.message.AVOSSessionManager;
import com.velvivo.service.LeaveCountService;
import com.velvivo.service.RemindCountService;
import com.velvivo.task.InitUserInfo;
import com.velvivo.task.MergeStudentTask;
import com.velvivo.task.ReceiveOfflineMessage;
import com.velvivo.task.RemindMessageTask;
import com.velvivo.task.UpdateApkAsyncTask;
import com.velvivo.util.DeviceUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.SystemMessageCountUtil;
import com.velvivo.view.CustomToast;
import com.velvivo.view.ReplyFaceRelativeLayout;

import java.util.Map;

/**
 * 主界面：底部五个标签（会话、通讯录、首页、公众号、我的宝贝），首页下方共用一个回复栏。
 * The running instance is published through getInstance for pushes, tasks and adapters.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points here, so destroying an
	 * older instance never clears a newer one.
	 */
	private static MainActivity instance;

	/**
	 * The tags let initFragments find fragments the system restored, instead of adding duplicates.
	 */
	private static final String TAG_CONVERSATION = "conversation";
	private static final String TAG_CONTACTS = "contacts";
	private static final String TAG_SHOW_TOP = "show_top";
	private static final String TAG_PUBLIC_ACCOUNT = "public_account";
	private static final String TAG_ABOUT_ME = "about_me";

	/**
	 * File name requested under the app's external Downloads folder.
	 */
	private static final String APK_NAME = "velvivo.apk";

	/** tab button ids, in the order of the tab bar */
	private int[] tabIds;
	/**
	 * Same index order as tabIds and tabTexts; selectTab pairs the three arrays by index.
	 */
	private Fragment[] fragments;
	private TextView[] tabTexts;
	/**
	 * 0 until the first selectTab call, which matches no tab, so that first call never closes the
	 * reply bar.
	 */
	private int currentTabId;

	private TextView chatUnreadCount;
	private TextView mybabyUnreadCount;
	private View showUnreadDot;
	private View contactsUnreadDot;

	private ReplyFaceRelativeLayout replyBar;
	private EditText replyEditText;
	/** set by the reply bar: the next keyboard close also hides the bar */
	private boolean needHidden = true;
	/** whether the soft keyboard was open at the last layout */
	private boolean keyboardShown = false;

	/** feed page asked for before the feed fragment had its pager, -1 for none */
	private int pendingShowPage = -1;

	/**
	 * Id of the queued download, compared with every completion broadcast so that other downloads
	 * are ignored.
	 */
	private long downloadId = -1;
	private BroadcastReceiver downloadReceiver;

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Published before the fragments and tasks are created, so they can reach this screen
		// through getInstance.
		instance = this;
		initTabs();
		initFragments();
		initReplyBar();
		initUnreadCount();

		// 默认显示首页；推送或聊天页带来的位置优先
		selectTab(R.id.baby_show_btn);
		showFragmentByExtraParam();

		// Read from the launching intent, 0 when absent, and passed on with the device report.
		int isLogin = getIntent().getIntExtra("isLogin", 0);
		// 获取用户信息、权限、通讯录、备注和请假未读
		new InitUserInfo(this);
		// 上报设备信息与登录状态
		DeviceUtil.initDeviceInfo(this, isLogin);
		// 打开实时通讯会话并拉取离线消息
		AVOSSessionManager.openSession();
		new ReceiveOfflineMessage().execute();
		// 提醒、待确认学生信息
		new RemindMessageTask().execute();
		new MergeStudentTask().execute();
		// 检查新版本（不提示已是最新）
		new UpdateApkAsyncTask().execute(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current; the location itself comes from the app-wide extra
		// param, not from this intent.
		setIntent(intent);
		showFragmentByExtraParam();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
		// Counts may change while another screen is on top, so the chat badge is redrawn on every
		// resume.
		setUnreadMessageCount(MessageCountCache.getAllUnreadCount());
		// the feed fragment builds its pager only once its view exists
		if (pendingShowPage >= 0 && ShowTopFragment.getInstance() != null
				&& ShowTopFragment.getInstance().getPager() != null) {
			// Example: a push asks for feed page 2 before the pager exists; showFragmentByLocation
			// stores 2, and this resume moves the pager and resets the value to -1.
			ShowTopFragment.getInstance().getPager().setCurrentItem(pendingShowPage);
			pendingShowPage = -1;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// If the screen is destroyed during a download, its receiver is removed and the app-wide
		// flag is reset so that a new download can start.
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
			VelvivoApp.getInstance().setDownload(false);
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The first back press closes the reply bar, keyboard and emoji panel; only a later back
		// press moves the task to the background.
		if (replyBar.getVisibility() == View.VISIBLE) {
			hideInput();
		} else {
			// 主界面不关闭，退到后台
			moveTaskToBack(true);
		}
	}

	private void initTabs() {
		tabIds = new int[] { R.id.chat_main_btn, R.id.contacts_main_btn, R.id.baby_show_btn,
				R.id.public_account_btn, R.id.baby_box_btn };
		tabTexts = new TextView[] { (TextView) findViewById(R.id.chat_main_text),
				(TextView) findViewById(R.id.contacts_main_text),
				(TextView) findViewById(R.id.baby_show_text),
				(TextView) findViewById(R.id.public_account_text),
				(TextView) findViewById(R.id.baby_box_text) };
		// Every tab button routes to onClick, which switches tabs by the button's id.
		for (int id : tabIds) {
			findViewById(id).setOnClickListener(this);
		}
		chatUnreadCount = (TextView) findViewById(R.id.chat_unread_count_text);
		mybabyUnreadCount = (TextView) findViewById(R.id.baby_box_unread_count_text);
		showUnreadDot = findViewById(R.id.baby_show_unread_dot);
		contactsUnreadDot = findViewById(R.id.contacts_unread_dot);
	}

	/**
	 * All tabs are added at once and then only shown or hidden, so every fragment's getInstance
	 * is available to pushes while the main screen lives.
	 */
	private void initFragments() {
		FragmentManager fm = getSupportFragmentManager();
		String[] tags = new String[] { TAG_CONVERSATION, TAG_CONTACTS, TAG_SHOW_TOP,
				TAG_PUBLIC_ACCOUNT, TAG_ABOUT_ME };
		fragments = new Fragment[tags.length];
		// One transaction adds any missing fragments and hides all of them; selectTab then shows
		// one.
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < tags.length; i++) {
			// fragments restored with the saved state are reused
			Fragment f = fm.findFragmentByTag(tags[i]);
			if (f == null) {
				f = newTabFragment(tags[i]);
				ft.add(R.id.main_content, f, tags[i]);
			}
			ft.hide(f);
			fragments[i] = f;
		}
		ft.commit();
		// Executed at once so the fragments are attached before selectTab shows and hides them.
		fm.executePendingTransactions();
	}

	private Fragment newTabFragment(String tag) {
		if (TAG_CONVERSATION.equals(tag)) {
			return new ConversationFragment();
		} else if (TAG_CONTACTS.equals(tag)) {
			return new GroupContactsFragment();
		} else if (TAG_SHOW_TOP.equals(tag)) {
			return new ShowTopFragment();
		} else if (TAG_PUBLIC_ACCOUNT.equals(tag)) {
			return new PublicAccountFragment();
		} else {
			// Any tag not matched above, which here is TAG_ABOUT_ME, gets AboutMeFragment.
			return new AboutMeFragment();
		}
	}

	@Override
	public void onClick(View v) {
		selectTab(v.getId());
	}

	/**
	 * Shows the fragment of the given tab button and hides the others.
	 */
	private void selectTab(int tabId) {
		// Leaving the feed tab closes its reply bar, which is used only by the feed.
		if (currentTabId == R.id.baby_show_btn && tabId != R.id.baby_show_btn) {
			hideInput();
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabIds.length; i++) {
			// Only the matching button is selected and green; an id that matches no tab hides
			// every fragment.
			if (tabIds[i] == tabId) {
				ft.show(fragments[i]);
				findViewById(tabIds[i]).setSelected(true);
				tabTexts[i].setTextColor(getResources().getColor(R.color.green_text));
			} else {
				ft.hide(fragments[i]);
				findViewById(tabIds[i]).setSelected(false);
				tabTexts[i].setTextColor(getResources().getColor(R.color.gray));
			}
		}
		// may come from a push or the chat screen while this screen is stopped
		ft.commitAllowingStateLoss();
		// Recorded after the transaction, so the next call can tell whether the feed tab is being
		// left.
		currentTabId = tabId;
		if (tabId == R.id.baby_show_btn) {
			// Opening a tab clears its own dot, and showUnReadImage does not add the dot back
			// while that tab is current.
			showUnreadDot.setVisibility(View.GONE);
		} else if (tabId == R.id.contacts_main_btn) {
			contactsUnreadDot.setVisibility(View.GONE);
		}
	}

	/**
	 * @param location location[0] 标签按钮id；location[1] 标签内位置：首页为第几页（0 通知、1 课业、2 分享），
	 *                 会话标签的 1001 为会话列表
	 */
	public void showFragmentByLocation(int[] location) {
		selectTab(location[0]);
		// A location[1] of -1, or a missing second element, leaves the feed on its current page;
		// other tabs do not use location[1] here.
		if (location[0] == R.id.baby_show_btn && location.length > 1 && location[1] >= 0) {
			if (ShowTopFragment.getInstance() != null && ShowTopFragment.getInstance().getPager() != null) {
				ShowTopFragment.getInstance().getPager().setCurrentItem(location[1]);
			} else {
				pendingShowPage = location[1];
			}
		}
	}

	/**
	 * Reads the position left in VelvivoApp's extra param by a notification or the chat screen,
	 * and removes it so it is used once.
	 */
	private void showFragmentByExtraParam() {
		Map<String, Object> extraParam = VelvivoApp.getExtraParam();
		// remove reads and clears each key at once, so a later onNewIntent without a location does
		// not reapply an old one.
		Object first = extraParam.remove("first_location");
		Object index = extraParam.remove("fragment_index");
		Object second = extraParam.remove("second_location");
		if (first != null) {
			int sub = -1;
			// fragment_index takes precedence over second_location; with neither, sub is -1 and
			// only the tab changes. For example, first = feed tab with second_location 1 opens the
			// coursework page.
			if (index != null) {
				sub = (Integer) index;
			} else if (second != null) {
				sub = (Integer) second;
			}
			showFragmentByLocation(new int[] { (Integer) first, sub });
		}
	}

	private void initUnreadCount() {
		setUnreadMessageCount(MessageCountCache.getAllUnreadCount());
		setMybabyUnreadMessageCount(LeaveCountService.total());
		// 新的亲友邀请
		if (SystemMessageCountUtil.getSystemMessageCount() > 0) {
			contactsUnreadDot.setVisibility(View.VISIBLE);
		}
		// 提醒铃铛：保存下来的未读数（提醒、待确认学生、点赞评论、入班消息）
		if (RemindCountService.getCount() == 0) {
			// Seeded from the notification totals only when the stored count is 0, so an existing
			// count is not added twice.
			RemindCountService.increase(NotificationsActivity.getUnreadTotal());
		}
	}

	/**
	 * 会话标签未读数
	 */
	public void setUnreadMessageCount(int count) {
		showCount(chatUnreadCount, count);
	}

	/**
	 * 我的宝贝标签未读数（请假）
	 */
	public void setMybabyUnreadMessageCount(long count) {
		showCount(mybabyUnreadCount, count);
	}

	/**
	 * 0 或以下隐藏，1 到 99 显示数字，超过 99 显示 "..."
	 */
	static void showCount(TextView badge, long count) {
		// For example, 0 hides the badge, 42 shows "42", and 150 shows "...".
		if (count <= 0) {
			badge.setVisibility(View.GONE);
		} else if (count <= 99) {
			badge.setText(String.valueOf(count));
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setText("...");
			badge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 标签红点：0 首页（新通知、分享），1 通讯录（新的亲友）。当前显示的标签不加红点。
	 */
	public void showUnReadImage(int i) {
		if (i == 0) {
			if (currentTabId != R.id.baby_show_btn) {
				showUnreadDot.setVisibility(View.VISIBLE);
			}
		} else if (i == 1) {
			if (currentTabId != R.id.contacts_main_btn) {
				contactsUnreadDot.setVisibility(View.VISIBLE);
			}
		}
	}

	// ---------------- 首页共用的回复栏 ----------------

	private void initReplyBar() {
		replyBar = (ReplyFaceRelativeLayout) findViewById(R.id.bottom_toolbar);
		replyEditText = (EditText) replyBar.findViewById(R.id.reply_edit);
		replyBar.setReplyFaceListener(new ReplyFaceRelativeLayout.ReplyFaceListener() {
			@Override
			public void setNeedHidden(boolean nh) {
				// The reply bar decides whether the next keyboard close should also hide the bar;
				// false keeps the bar up through that close.
				needHidden = nh;
			}

			@Override
			public void showSoftInput() {
				replyBar.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Focus comes first because the soft keyboard is shown for the focused edit text.
				replyEditText.requestFocus();
				imm.showSoftInput(replyEditText, 0);
			}

			@Override
			public void hideSoftInputFromWindow() {
				replyBar.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
			}
		});
		checkKeyboardHeight(findViewById(R.id.main_root));
	}

	/**
	 * 键盘弹出时记下高度（表情面板同高）；键盘收起时，若需要则一并隐藏回复栏
	 */
	private void checkKeyboardHeight(final View parentLayout) {
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);
						int screenHeight = parentLayout.getRootView().getHeight();
						// The visible frame's bottom moves up by the keyboard's height; for
						// example, a 1920 px root with a frame bottom of 1100 gives 820 px, which
						// is passed to the bar as the emoji panel height.
						int keyboardHeight = screenHeight - r.bottom;
						// a gap of up to 100 px counts as no keyboard
						boolean isKeyboardShown = keyboardHeight > 100;
						if (isKeyboardShown) {
							replyBar.setKeyboardHeight(keyboardHeight);
						} else if (keyboardShown && needHidden) {
							// the keyboard has just closed, not for the emoji panel
							needHidden = false;
							replyBar.setVisibility(View.GONE);
						}
						// Remembered so the bar is hidden only on the layout where the keyboard
						// goes from shown to hidden, not on every later layout without a keyboard.
						keyboardShown = isKeyboardShown;
					}
				});
	}

	public void showInput() {
		replyBar.setVisibility(View.VISIBLE);
		// The bar is made visible before the keyboard is requested, so its edit text can take
		// focus.
		replyBar.showSoftInput();
	}

	/**
	 * 收起表情、键盘和回复栏（经 ReplyFaceListener.hideSoftInputFromWindow）
	 */
	public void hideInput() {
		replyBar.hideReplyInput();
	}

	public void setReplyBarHint(String hint) {
		replyEditText.setHint(hint);
	}

	public void setReplyBarText(String text) {
		replyEditText.setText(text);
	}

	public void setMaxReplyTextLength(int length) {
		replyBar.setMaxLength(length);
	}

	public void setSendListener(ReplyFaceRelativeLayout.SendListener listener) {
		replyBar.setSendListener(listener);
	}

	// ---------------- 版本更新 ----------------

	/**
	 * 下载 VelvivoApp.getVersionInfo() 中的新版本安装包，完成后打开安装界面。
	 */
	public void updateApk() {
		// The app-wide flag blocks a second download while one is queued; it is cleared on
		// completion or when this screen is destroyed.
		if (VelvivoApp.getInstance().isDownload()) {
			CustomToast.showToast(this, "新版本正在下载中", CustomToast.SHOW_TIME);
			return;
		}
		Version version = VelvivoApp.getInstance().getVersionInfo();
		if (version == null || StringUtil.isEmptyOrCharNull(version.getDownloadUrl())) {
			CustomToast.showToast(this, "下载地址无效，请稍后再试", CustomToast.SHOW_TIME);
			return;
		}
		final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(version.getDownloadUrl()));
		request.setTitle(getString(R.string.app_name) + " " + version.getVersionName());
		request.setMimeType("application/vnd.android.package-archive");
		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Completion broadcasts arrive for every download; only the one with this screen's
				// id is handled, and the receiver then removes itself.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (id != downloadId) {
					return;
				}
				unregisterReceiver(this);
				downloadReceiver = null;
				VelvivoApp.getInstance().setDownload(false);
				// Null when the download did not produce a file; the flag has already been reset,
				// so the user can try again.
				Uri apk = dm.getUriForDownloadedFile(id);
				if (apk == null) {
					CustomToast.showToast(MainActivity.this, "下载失败，请稍后再试", CustomToast.SHOW_TIME);
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(apk, "application/vnd.android.package-archive");
				// The installer is given read access to the downloaded file's content URI.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(install);
			}
		};
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		if (Build.VERSION.SDK_INT >= 33) {
			// the completion broadcast comes from the download provider
			registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(downloadReceiver, filter);
		}
		// The flag is set and the id stored only after the receiver is registered, then the toast
		// confirms that the download is queued.
		VelvivoApp.getInstance().setDownload(true);
		downloadId = dm.enqueue(request);
		CustomToast.showToast(this, "正在下载新版本", CustomToast.SHOW_TIME);
	}
}
