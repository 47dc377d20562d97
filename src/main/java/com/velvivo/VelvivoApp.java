/*
 * Process-wide Application subclass that wires up crash handling, image loading, the AVOSCloud
 * backend and push, contact caching and the OSS client in onCreate, then acts as a static holder
 * of login state. The user id, account name, app key and settings are cached in static fields and
 * lazily read from the "share_current_login_user_info" preferences (settings through
 * SettingsUtil). resetApp clears these caches so the next getters reread storage. onCreate must
 * have run before any static getter, since they all read preferences through the instance it
 * stores. It also opens the local database lazily and reports which activity is on top.
 */
package com.velvivo;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.PowerManager;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.PushService;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.velvivo.R;
import com.velvivo.activity.MainActivity;
import com.velvivo.bean.Settings;
import com.velvivo.bean.Version;
import com.velvivo.bean.avobject.AVChatGroup;
import com.velvivo.bean.avobject.AVClassChatGroup;
import com.velvivo.bean.avobject.ChatGroup;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.PhoneContactsCache;
import com.velvivo.cache.UserAliasCache;
import com.velvivo.dao.DaoMaster;
import com.velvivo.dao.DaoSession;
import com.velvivo.message.AVOSGroupChatMessageReceiver;
import com.velvivo.message.AVOSGroupEventListener;
import com.velvivo.net.AliyunOssClientService;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.SettingsUtil;
import com.velvivo.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VelvivoApp extends Application {

	/**
	 * Set in onCreate and never cleared; getInstance and the static preference getters see null if
	 * called before then.
	 */
	private static VelvivoApp instance = null;
	private static String currentUser;
	private Version versionInfo;
	private String imageCacheDir;
	private boolean isNeedUpdateUnread;
	/**
	 * Zero doubles as "not loaded yet", so getCurrentUserId rereads preferences whenever it is 0.
	 */
	private static long currentUserId;
	private static Settings settings;
	private boolean isDownload;
	private boolean hasNewVersion;
	/**
	 * One-shot flag: set by firstLogin and consumed by isFirstLogin.
	 */
	private static boolean firstLogin = false;
	/** 数据库操作 **/
	private static DaoMaster daoMaster;
	private static DaoSession daoSession;
	private static NotificationManager notificationManager;
	/** 额外参数 **/
	private static Map<String, Object> extraParam = new HashMap<String, Object>();
	/**
	 * Starts at class-load time; resetApp sets it to 0.
	 */
	private static long lastLoadContactsTime = System.currentTimeMillis();
	
	public static final String APP_NAME = "velvivo";
	public static String babyzone_app_key;

	/** 单实例 **/
	public static VelvivoApp getInstance() {
		return VelvivoApp.instance;
	}
	public NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}
	
	public static long getCurrentUserId() {
		// A stored id of 0 cannot be told apart from an unloaded one, so it is reread on every
		// call. The long read is tried first; if the value was saved as a String, the
		// ClassCastException path parses it, e.g. "42" becomes 42.
		if (currentUserId == 0) {
			try {
				currentUserId = PreferencesUtil.getLong(instance, "userid", "share_current_login_user_info");
			} catch (ClassCastException e) {
				//本地的userid可能以String类型保存
				String userid = PreferencesUtil.getString(instance, "userid", "share_current_login_user_info");
				currentUserId = Long.parseLong(userid);
			}
		}
		return currentUserId;
	}
	
	public static String getBabyzoneAppKey(){
		// Empty counts as unset, so an empty stored key is read from preferences again on each
		// call.
		if (StringUtil.isEmpty(babyzone_app_key)) {
			babyzone_app_key = PreferencesUtil.getString(instance, "babyzone_app_key", "share_current_login_user_info");
		}
		return babyzone_app_key;
	}
	
	public static Settings getSettins() {
		// Reloads whenever SettingsUtil reports a change, otherwise loads once and reuses the
		// cached object.
		if (SettingsUtil.isSettingChanges()) {
			settings = SettingsUtil.getSettings(instance);
		} else if (settings == null) {
			settings = SettingsUtil.getSettings(instance);
		}
		return settings;
	}
	
	public static void firstLogin() {
		firstLogin = true;
	}
	
	public static boolean isFirstLogin() {
		// Reading clears the flag, so after firstLogin only the first isFirstLogin call returns
		// true.
		boolean isFirstLogin = firstLogin;
		firstLogin = false;
		return isFirstLogin;
	}
	
	
	public static void setSettings(Settings _settings) {
		// Caches and persists the object together, so later getSettins calls can return it without
		// rereading storage.
		settings = _settings;
		SettingsUtil.commitSettings(instance, settings);	
	}
	
	/**
	 * currentUser null and currentUserId 0 make the next getCurrentUser and getCurrentUserId calls read
	 * preferences again.
	 */
	public static void resetApp() {
		currentUser = null;
		currentUserId = 0;
		babyzone_app_key = null;
		ContactsCache.clearCache();
		extraParam.clear();
		UserAliasCache.clearCache();
		setLastLoadContactsTime(0);
	}

	public String getImageCacheDir() {
		return imageCacheDir;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because AVOSCloud.initialize below and the static preference getters
		// use this reference.
		instance = this;
		//初始化错误日志
		CrashHandler mCrashHandler = CrashHandler.getInstance();
		mCrashHandler.setCustomCrashHanler(getApplicationContext());
		

		initImageLoader();
		
		AVOSCloud.initialize(instance,
				"YOUR_AVOS_APP_ID",
				"YOUR_AVOS_CLIENT_KEY");
		AVAnalytics.enableCrashReport(instance, true);
		// Registering these classes lets backend queries return objects as these subclasses rather
		// than plain AVObject.
		AVObject.registerSubclass(AVChatGroup.class);
		AVObject.registerSubclass(AVClassChatGroup.class);
		AVObject.registerSubclass(ChatGroup.class);
		// Saves this device's installation record in the background so the backend can target it
		// for push.
		AVInstallation.getCurrentInstallation().saveInBackground();
        AVOSCloud.setDebugLogEnabled(true);
        // 设置用于接收推送消息的 Activity，默认会打开该 Activity
        PushService.setDefaultPushCallback(instance, MainActivity.class);
        // Besides the default callback, subscribes to the "test" channel; notifications from
        // either path open MainActivity.
        PushService.subscribe(this, "test", MainActivity.class);
		AVOSGroupChatMessageReceiver.registerGroupEventListener(new AVOSGroupEventListener());
		
		PhoneContactsCache.init();
		
		AliyunOssClientService.initOssClient(getApplicationContext());
		
		// No download is marked in progress at startup.
		isDownload = false;
		
		/**
		 * 是否为调试模式，如果设置为true，那么程序运行过程中会输出日志，如果设置为false则不输出日志。
		 * 
		 */
		MobclickAgent.setDebugMode(true);
	}

	

	public void initImageLoader() {
		File cacheDir = StorageUtils.getIndividualCacheDirectory(getApplicationContext());
		// imageCacheDir stays null until this runs. It points at the same directory that the
		// default size-limited disk cache built below uses.
		imageCacheDir = cacheDir.getPath();
		// RGB_565 stores 2 bytes per pixel instead of 4, so a 480x800 bitmap takes 768,000 bytes
		// rather than 1,536,000; IN_SAMPLE_INT further shrinks large images by an integer sample
		// factor while decoding.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.load_image_bg) // 设置图片加载过程中显示的图片
				.showImageForEmptyUri(R.drawable.no_local_picture) // 设置图片Uri为空时显示的图片
				.showImageOnFail(R.drawable.no_local_picture) // 设置图片加载/解码过程中错误时候显示的图片
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		// Memory-cached bitmaps are capped at 480x800, three threads at priority 3 serve requests
		// newest-first (LIFO), and only one size per image is kept in memory. The disk cache holds
		// at most 100 * 1024 * 1024 = 104,857,600 bytes or 500 files, named by the hash code of
		// the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3).threadPriority(3)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				// 缓存容量
				.diskCacheSize(100 * 1024 * 1024).diskCacheFileCount(500)
				// 缓存文件名
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(getApplicationContext())) 
				
				.imageDecoder(new BaseImageDecoder(true))
				// 默认显示选项
				.defaultDisplayImageOptions(options).build();
		// 全局初始化此配置
		ImageLoader.getInstance().init(config);

	}

	public VelvivoApp init() {
		// Builds a new object; it does not touch instance or run onCreate.
		return new VelvivoApp();
	}

	public static String getCurrentUser() {
		// Unlike the id, an account read from preferences is not stored back, so each call reads
		// preferences until setCurrentUser supplies a value.
		return currentUser == null ? PreferencesUtil.getString(instance,
				"userAccount", "share_current_login_user_info") : currentUser;
	}

	public void setCurrentUser(String currentUser) {
		// Only the memory copy changes; preferences are left as they are, and resetApp clears this
		// again.
		VelvivoApp.currentUser = currentUser;
	}
	
	public DaoMaster getDaoMaster() {
	      // Opens or creates the "babyzone-db" database once; the static master is then shared by
	      // every caller for the life of the process.
	      if (daoMaster == null) {
	    		  DaoMaster.OpenHelper helper = new DaoMaster.ReleaseOpenHelper(this.getInstance(), "babyzone-db", null);
	              daoMaster = new DaoMaster(helper.getWritableDatabase());
	      }

	    return daoMaster;
	}
	
	public DaoSession getDaoSession(){
		// One session is created from the master and reused for all later calls.
		if(daoSession == null){
			if (daoMaster == null) {
		         daoMaster = getDaoMaster();
		      }
		      daoSession = daoMaster.newSession();
		}
	        
	      return daoSession;
	}
	
	/**
	 * Returns the class name of the top activity of the most recent task, or null when the task
	 * list is null or empty.
	 */
	public String runningInForceClass(){
		String runningClass = null;
		ActivityManager activityManager = (ActivityManager) this.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// On recent Android releases, getRunningTasks reports only this app's own tasks, and
		// none while it has none.
		List<ActivityManager.RunningTaskInfo> list = activityManager
				.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			ComponentName cn = list.get(0).topActivity;
			runningClass = cn.getClassName();
		}
		return runningClass;
	}
	
	public boolean isBabyZoneRunning(){
		boolean flag = false;
		String chattingClass = "com.velvivo.activity.MainActivity";
		String runningClass = runningInForceClass();
		// True only when MainActivity is on top; a null from runningInForceClass gives false.
		flag = chattingClass.equals(runningClass);

		return flag;
	}
	
	public boolean isLogin(){
		return PreferencesUtil.getBoolean(
				getApplicationContext(),
				"login_state",
				"share_current_login_user_info"
				);
	}
	
	public boolean isChattingActivityRun() {
		String runningClass = runningInForceClass();
		String chattingClass = "com.velvivo.activity.ChattingActivity";
		String show_image_class = "com.velvivo.activity.ShowImageActivity";
		String phote_album_class = "com.velvivo.activity.PhotoAlbumListActivity";
		String camera_preview_class = "com.velvivo.activity.ChatCameraImagePreviewActivity";
		String camera_class = "com.android.camera.Camera";
		String chat_detail_class =  "com.velvivo.activity.ChatGroupDetailActivity";
		// Putting the constants on the left keeps a null runningClass from throwing and makes
		// every comparison false.
		return chattingClass.equals(runningClass)
				|| show_image_class.equals(runningClass)
				|| phote_album_class.equals(runningClass) 
				|| camera_preview_class.equals(runningClass) 
				|| camera_class.equals(runningClass) 
				|| chat_detail_class.equals(runningClass)
				;
	}
	
	public boolean isScreenOn(){
		PowerManager pm = (PowerManager) getInstance().getSystemService(Context.POWER_SERVICE);  
        // Reports the screen state from PowerManager, whether or not this app is in front.
        return pm.isScreenOn();
	}

	public static Map<String, Object> getExtraParam() {
		// Returns the live shared map, so changes made by callers are visible across the app.
		return extraParam;
	}
	
	public static void setExtraParam(Map<String, Object> extraParam) {
		VelvivoApp.extraParam = extraParam;
	}
	public boolean isDownload() {
		return isDownload;
	}
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
	
	public Version getVersionInfo() {
		return versionInfo;
	}
	public void setVersionInfo(Version versionInfo) {
		this.versionInfo = versionInfo;
	}
	public boolean isNeedUpdateUnread() {
		return isNeedUpdateUnread;
	}
	public void setNeedUpdateUnread(boolean isNeedUpdateUnread) {
		this.isNeedUpdateUnread = isNeedUpdateUnread;
	}
	public boolean isHasNewVersion() {
		return hasNewVersion;
	}
	public void setHasNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
	}
	public static long getLastLoadContactsTime() {
		return lastLoadContactsTime;
	}
	public static void setLastLoadContactsTime(long lastLoadContactsTime) {
		VelvivoApp.lastLoadContactsTime = lastLoadContactsTime;
	}
	
	
	
}
