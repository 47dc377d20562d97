/*
 * Shows and edits the signed-in user's profile: avatar, name, nickname, sex, birthday with derived
 * age, signature, email and address, all held in one cached Contacts record. onCreate takes that
 * record from ContactsCache, fills the views, refreshes the point balance from the server and
 * binds each row to a dialog. A confirmed edit changes the record in memory and in its view, then
 * updateUserInfo saves it locally and posts one key/value pair to the server. A new avatar passes
 * through a crop screen, a background compress-and-upload step and a second upload whose callback
 * swaps the stored picture key. finish writes the edited record back to ContactsCache and clears
 * the static instance.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.model.OSSException;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.net.AbstractDeleteListener;
import com.velvivo.net.AbstractUploadFileListener;
import com.velvivo.net.AliyunOssClientService;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.net.NetworkChangeReceiver;
import com.velvivo.net.PersonalInfoModifyListener;
import com.velvivo.net.RestClient;
import com.velvivo.net.UploadFileListener;
import com.velvivo.util.BitMapUtil;
import com.velvivo.util.DateUtils;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.RoundImageView;
import com.velvivo.view.dialog.DatepickerDialog;
import com.velvivo.view.dialog.SexChoiceDialog;
import com.velvivo.view.dialog.TextInputDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoEditActivity extends BaseActivity {
	/**
	 * Application context, used for toasts and analytics, including calls made from async
	 * callbacks.
	 */
	private Context context;
	private ActionBarView titleBar;

	/**
	 * The record being edited; every edit mutates this object in place, and finish() pushes it
	 * back to ContactsCache.
	 */
	private Contacts user;

	private RoundImageView avatar;
	private TextView name;
	private RelativeLayout realNameRl;
	private RelativeLayout nickNameRl;
	private TextView nickName;
	private TextView sex;
	private RelativeLayout sexRl;

	private TextView birthday;
	private RelativeLayout birgthDayRl;
	private TextView age;
	private TextView signature;
	private RelativeLayout signatureRl;
	private TextView email;
	private RelativeLayout emailRl;
	private TextView address;
	private RelativeLayout addressRl;
	private TextView pointTV;
	
	/**
	 * Decoded only after a successful avatar upload and shown in the avatar view; onDestroy
	 * recycles it.
	 */
	private Bitmap avatarBitmap;
	
	/**
	 * Set by imageCapture before the camera starts and read back when request code 1 returns.
	 */
	private String cameraPhotoPath;

	/**
	 * Refers to the live activity from onCreate until finish(), so getInstance returns null
	 * outside that window.
	 */
	private static PersonalInfoEditActivity instance;
	/**
	 * Starting date for the birthday picker when the user has none, in the same yyyyMMdd form the
	 * birthday field uses.
	 */
	static final String default_date = "19850101";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		this.setContentView(R.layout.person_info_edit);
		user = ContactsCache.getSelf();
		instance = this;
		
		// A failure during setup is only reported to analytics; the screen stays open with
		// whatever views were filled before the exception.
		try {
			initView();
			initData();
			initEvent();
		} catch (Exception e) {
			AVAnalytics.onError(this, e.getMessage());
		}
	}
	
	public static PersonalInfoEditActivity getInstance(){
		return instance;
	}

	@Override
	public void finish() {
		// finish runs for both the title bar back button and the system back key, so edits reach
		// ContactsCache on either path.
		instance = null;
		ContactsCache.setCache(user);
		super.finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(avatarBitmap!=null && !avatarBitmap.isRecycled()){
			avatarBitmap.recycle();
			avatarBitmap = null;
		}
	}
	
	/**
	 * Returns a new AvatarUploadCallback on each call, so callers get the same success handling as
	 * the second upload in processAvatar.
	 */
	public UploadFileListener getListener(){
		return new AvatarUploadCallback();
	}

	private void initView() {
		titleBar = (ActionBarView) findViewById(R.id.title_bar);
		titleBar.setLeft(R.drawable.back, R.string.baby_box);
		titleBar.setTitleText(R.string.personal_info);

		avatar = (RoundImageView) findViewById(R.id.avatar);
		name = (TextView) findViewById(R.id.name);
		realNameRl = (RelativeLayout) findViewById(R.id.name_rl);
		nickName = (TextView) findViewById(R.id.nickname);
		nickNameRl = (RelativeLayout) findViewById(R.id.nickname_rl);
		sex = (TextView) findViewById(R.id.sex);
		sexRl = (RelativeLayout) findViewById(R.id.sex_rl);
		birthday = (TextView) findViewById(R.id.birthday);
		birgthDayRl = (RelativeLayout) findViewById(R.id.birthday_rl);
		age = (TextView)findViewById(R.id.age);
		signature = (TextView) findViewById(R.id.signature);
		signatureRl = (RelativeLayout) findViewById(R.id.signature_rl);
		email = (TextView) findViewById(R.id.email);
		emailRl = (RelativeLayout) findViewById(R.id.email_rl);

		address = (TextView) findViewById(R.id.address);
		addressRl = (RelativeLayout) findViewById(R.id.address_rl);
		
		pointTV = (TextView) findViewById(R.id.point);
		
		
	}

	private void initData() {
		try {
			// The avatar image is loaded only when a picture key exists; the key is appended to a
			// fixed image host.
			if (!StringUtil.isEmptyOrCharNull(user.getPicture())) {
				ImageLoader.getInstance().displayImage("http://image.photos.example/" + user.getPicture(), avatar);
			}
			name.setText(StringUtil.getTextWithDefaultValue(user.getUserName(),
					null));
			nickName.setText(StringUtil.getTextWithDefaultValue(
					user.getNickName(), null));
			// With no birthday, the age view shows a prompt instead of a number; otherwise a
			// stored 19850101 is shown as 1985-01-01, and the age is computed from the same
			// string.
			if (StringUtil.isEmptyOrCharNull(user.getBirthday())) {
				birthday.setText(StringUtil.getTextWithDefaultValue(
						user.getBirthday(), null));
				age.setText(String.valueOf("请先选择生日"));
			} else {
				birthday.setText(DateUtils.format("yyyy-MM-dd", DateUtils.stringToDate(user.getBirthday(), "yyyyMMdd")));
				int _age = DateUtils.age(user.getBirthday(), "yyyyMMdd");
				age.setText(String.valueOf(_age));
			}
			
			signature.setText(StringUtil.getTextWithDefaultValue(
					user.getSignature(), null));
			email.setText(StringUtil.getTextWithDefaultValue(user.getEmail(),
					null));
			address.setText(StringUtil.getTextWithDefaultValue(
					user.getAddress(), null));
			// Sex is stored as an int: -1 means unset, 1 gets one label, and any other value gets
			// the other.
			if (user.getSex() == -1) {
				sex.setText("未填写");
			} else {
				sex.setText(user.getSex() == 1 ? "男" : "女");
			}
			
			// The cached point count is keyed by the current user plus "_point"; zero or less
			// leaves pointTV as it is, and getUserinfo then refreshes the value from the server.
			StringBuilder sb = new StringBuilder("积分:");
			int point = PreferencesUtil.getInt(VelvivoApp.getInstance(), VelvivoApp.getCurrentUser() + "_point");
			if(point>0){
				sb.append(point);
				pointTV.setText(sb.toString());
			}
			getUserinfo();
		} catch (Exception e) {
			AVAnalytics.onError(context, e.getMessage());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}
	
	private void getUserinfo(){
		// On success the "point" field is cached under the same per-user key that initData reads,
		// and it is shown only when positive. A missing field throws JSONException, which is only
		// printed; failures are ignored, so the cached value remains.
		RestClient.get("user/"+VelvivoApp.getCurrentUserId(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					org.json.JSONObject response) {
				JSONObject obj = null;
				try {
					obj = response.getJSONObject("user");
					int point = obj.getInt("point");

					PreferencesUtil.putInt(VelvivoApp.getInstance(), VelvivoApp.getCurrentUser() + "_point", point);

					StringBuilder sb = new StringBuilder("积分:");
					if(point>0){
						sb.append(point);
						pointTV.setText(sb.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
			
			}
		});
	} 
	
	
	
	@SuppressLint("ShowToast")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 carries a chosen photo path in "selectPhotoPaths", and 1 means the camera
		// wrote to cameraPhotoPath. Both go to prepareCutPicture, which returns here with code 2
		// and the crop path in "save_path", so every new avatar is cropped before upload.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				String path = data.getExtras().getString(
						"selectPhotoPaths");
				prepareCutPicture(path);// 选取图片后进行裁切
			}

			break;
		case 1:
			if (resultCode == RESULT_OK) {
				prepareCutPicture(cameraPhotoPath);// 拍照之后进行裁切
			}
			break;
		// 拍照或者选取图片后裁切完成
		case 2:
			if (resultCode == RESULT_OK) {
				String path = data.getExtras().getString(
						"save_path");
				Toast.makeText(context, "正在上传头像",
						Toast.LENGTH_LONG).show();
				processAvatar(path);
			}
			break;
		}
	}
	
	private void processAvatar(final String path){
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				// Runs off the main thread. For a crop path ending in H_123.png, pKey is 123.png,
				// a quality-30 copy is saved as headDir/123.png and synchronously uploaded to
				// avatar/123.png, and the returned key is avatar/H_123.png.
				String pKey = path.substring(path.lastIndexOf("_") + 1);
				String pAvatar = Constants.getHeadImageDir() + pKey;
				String HObjectKey = new StringBuffer().append("avatar/").append(path.substring(path.lastIndexOf("/")+1)).toString();
				Bitmap b = null;
				try {
					b = BitMapUtil
							.getBitmap(path, 100);
					BitMapUtil.saveBitmapWithQuality(
							b, 30, pAvatar);
				AliyunOssClientService.syncUploadFile(pAvatar, "avatar/" + pKey);

				} catch (FileNotFoundException e) {
					AVAnalytics.onError(context, e.getMessage());
					HObjectKey = null;
				}catch(OSSException oe){
					AVAnalytics.onError(context, oe.getMessage());
					HObjectKey = null;
				}finally{
					// The decoded bitmap is recycled whether or not the save and upload succeeded.
					if(b!=null&&!b.isRecycled()){
						b.recycle();
					}
				}		
             // A null result marks a failed read or upload and makes onPostExecute show the
             // failure toast instead of uploading.
             return HObjectKey;	
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					Toast.makeText(context, "上传头像失败，请稍后再试",
							Toast.LENGTH_LONG).show();
					return;
				}
				// Uploads the full cropped file under the returned key; the user's picture changes
				// only when AvatarUploadCallback.onSuccess runs.
				AliyunOssClientService.uploadFile(path, result, new AvatarUploadCallback());
			}
			
		}.execute();
	}
	

	private void initEvent() {
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the edited record back to the caller as the "user" extra with RESULT_OK
				// before finishing.
				Intent intent = new Intent();
				intent.putExtra("user", user);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.zoomout);

			}
		});
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens ImageActivity with the current picture key, or "none" when there is no
				// key, and asks it to crop; this activity is not waiting for a result from it.
				Intent i = new Intent(getApplicationContext(),
						ImageActivity.class);

				if (!StringUtil.isEmptyOrCharNull(user.getPicture())) {
					i.putExtra("pName", user.getPicture());
				}else{
					i.putExtra("pName", "none");
				}
				i.putExtra("cropImage", true);
				i.putExtra("type", "person");
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		realNameRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextInputDialog d = new TextInputDialog(
						PersonalInfoEditActivity.this,
						R.style.listview_AlertDialog_style, "姓名", "", 20,
						StringUtil.isEmptyOrCharNull(user.getUserName()) ? ""
								: user.getUserName());
				d.setInputType(InputType.TYPE_CLASS_TEXT);
				d.setSingleLine(true);
				d.setOperationListener(new TextInputDialog.OperationListener() {
					@Override
					public void onConfirm(String text) {
						// An empty entry is ignored, so the name cannot be cleared; a kept name is
						// also copied into relationShow and into the login-user preferences.
						if (!StringUtil.isEmptyOrCharNull(text)) {
							user.setUserName(text);
							user.setRelationShow(text);
							name.setText(text);
							updateUserInfo("userName", text);
							PreferencesUtil.putString(
									PersonalInfoEditActivity.this, "username",
									text, "share_current_login_user_info");
						}

					}

					@Override
					public void onCancel() {
					}
				});
				d.show();
			}
		});
		nickNameRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextInputDialog d = new TextInputDialog(
						PersonalInfoEditActivity.this,
						R.style.listview_AlertDialog_style, "昵称", "", 20,
						StringUtil.isEmptyOrCharNull(user.getNickName()) ? ""
								: user.getNickName());
				d.setInputType(InputType.TYPE_CLASS_TEXT);
				d.setSingleLine(true);
				d.setOperationListener(new TextInputDialog.OperationListener() {
					@Override
					public void onConfirm(String text) {
						// Unlike the name, an empty nickname is accepted, stored and sent.
						user.setNickName(text);
						nickName.setText(StringUtil
								.getTextWithDefaultValue(text, null));
						updateUserInfo("nickName", text);
					}

					@Override
					public void onCancel() {
					}
				});
				d.show();
			}
		});

		signatureRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextInputDialog d = new TextInputDialog(
						PersonalInfoEditActivity.this,
						R.style.listview_AlertDialog_style, "个性签名", "30字符", 30,
						StringUtil.isEmptyOrCharNull(user.getSignature()) ? ""
								: user.getSignature());
				// Unlike name and nickname, setSingleLine is not called for this dialog.
				d.setInputType(InputType.TYPE_CLASS_TEXT);
				d.setOperationListener(new TextInputDialog.OperationListener() {
					@Override
					public void onConfirm(String text) {
						user.setSignature(text);
						signature.setText(StringUtil
								.getTextWithDefaultValue(text, null));
						updateUserInfo("signature", text);
					}

					@Override
					public void onCancel() {
					}
				});
				d.show();
			}
		});
		emailRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextInputDialog d = new TextInputDialog(
						PersonalInfoEditActivity.this,
						R.style.listview_AlertDialog_style, "电子邮件", "", 30,
						StringUtil.isEmptyOrCharNull(user.getEmail()) ? ""
								: user.getEmail());
				d.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				d.setOperationListener(new TextInputDialog.OperationListener() {
					@Override
					public void onConfirm(String text) {
						String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
						Pattern p = Pattern.compile(str);
						Matcher m = p.matcher(text);
						if (m.matches()) {
							user.setEmail(text);
							email.setText(StringUtil.getTextWithDefaultValue(
									text, null));
							updateUserInfo("email", text);
						} else {
							CustomToast.showToast(context, "邮件格式错误,请重新输入");
						}

					}

					@Override
					public void onCancel() {

					}

				});
				d.show();
			}
		});
		addressRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextInputDialog d = new TextInputDialog(
						PersonalInfoEditActivity.this,
						R.style.listview_AlertDialog_style, "地址", "50字符", 50,
						StringUtil.isEmptyOrCharNull(user.getAddress()) ? ""
								: user.getAddress());
				d.setInputType(InputType.TYPE_CLASS_TEXT);
				d.setOperationListener(new TextInputDialog.OperationListener() {
					@Override
					public void onConfirm(String text) {
						user.setAddress(text);
						address.setText(StringUtil.getTextWithDefaultValue(
								text, null));
						updateUserInfo("address", text);
					}

					@Override
					public void onCancel() {
					}
				});
				d.show();
			}
		});
		sexRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SexChoiceDialog sexChoice = new SexChoiceDialog(
						PersonalInfoEditActivity.this,
						R.style.listview_AlertDialog_style);
				sexChoice.setDefaultSex(user.getSex());
				sexChoice.setListner(new SexChoiceOnchangeListener());
				sexChoice.show();
			}
		});

		birgthDayRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatepickerDialog datePicker = new DatepickerDialog(
						PersonalInfoEditActivity.this, R.style.SampleTheme_Light);
				// The picker opens on the stored birthday or default_date, with year 1900 as the
				// lower limit and today as the upper limit.
				datePicker.setDefaultDate(StringUtil.isEmpty(user.getBirthday()) ? default_date : user.getBirthday());
				datePicker.setMinYear(1900);
				datePicker.setMaxDates(DateUtils.format("yyyyMMdd", new Date()));
				
				datePicker.setOnPickDoneListener(new DatepickerDialog.OnPickDoneListener(){
					@Override
					public void onPickDone(String date) {
						// Birthday and the derived age go out as two separate updateUserInfo
						// calls, so two POSTs are sent, and age is sent as the integer's string
						// form.
						user.setBirthday(date);
						birthday.setText(DateUtils.format("yyyy-MM-dd", DateUtils.stringToDate(date, "yyyyMMdd")));
						updateUserInfo("birthday", date);
						
						int _age = DateUtils.age(date, "yyyyMMdd");
						age.setText(String.valueOf(_age));
						user.setAge(_age);
						updateUserInfo("age", String.valueOf(_age));
					}
				});
				datePicker.show();
			}

		});

	}

	class SexChoiceOnchangeListener implements
			SexChoiceDialog.OnchangeListener {
		@Override
		public void onChange(String v) {

			// A value other than 0 or 1 leaves the record unchanged but still posts the current
			// sex; non-numeric input makes parseInt throw.
			switch (Integer.parseInt(v)) {
			case 0:
				user.setSex(0);
				sex.setText("女");
				break;
			case 1:
				user.setSex(1);
				sex.setText("男");
				break;
			}
			updateUserInfo("sex", String.valueOf(user.getSex()));
		}

	}

	/**
	 * The crop output is named H_ plus the current milliseconds with a .png suffix, and
	 * processAvatar and AvatarUploadCallback both split this name at its last '_'.
	 */
	private void prepareCutPicture(String path) {
		Intent intent = new Intent(context, CropImageActivity.class);
		intent.putExtra("src_path", path);
		String savePath = Constants.getHeadImageDir() + "H_"
				+ System.currentTimeMillis() + ".png";
		intent.putExtra("save_path", savePath);
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
	}
	
	/**
	 * The camera app writes to cameraPhotoPath through EXTRA_OUTPUT, and result code 1 then sends
	 * that file to cropping.
	 */
	private void imageCapture() {
		String path = Constants.getTempDir();
		cameraPhotoPath = path + System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri mImageCaptureUri = Uri.fromFile(new File(cameraPhotoPath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
	}
	
	/**
	 * Local state changes before the request: last_modify_time is stamped, the login username
	 * preference is rewritten and the Contacts row is updated through the DAO. The form then
	 * carries accountId plus the one changed key. On success the response text becomes
	 * last_modify_time and the key's cached value is removed. On failure, this key's value is
	 * cached and a PersonalInfoModifyListener is registered for this account.
	 */
	private void updateUserInfo(final String key, final String value) {
		PreferencesUtil.putString(getApplicationContext(), "last_modify_time", String.valueOf(new Date().getTime()), PreferencesUtil.getKey("user_modify_info_cache"));
		PreferencesUtil.putString(PersonalInfoEditActivity.this, "username", user.getUserName(), "share_current_login_user_info");
		VelvivoApp.getInstance().getDaoSession().getContactsDao().update(user);
		RequestParams param = new RequestParams();
		param.put("accountId", user.getUniqueId());
		param.put(key, value);
		String url = "http://m.service.example/support//user";
		AsyncHttpClientFactory.createClient().post(url, param, new TextHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if(statusCode != 200){
					// keep the change locally and retry once the network is back
					PreferencesUtil.putString(getApplicationContext(), key, value, PreferencesUtil.getKey("user_modify_info_cache"));
					NetworkChangeReceiver.registerNetworkChangeListener(new PersonalInfoModifyListener(String.valueOf(user.getUniqueId())));
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				PreferencesUtil.putString(getApplicationContext(), "last_modify_time", responseString, PreferencesUtil.getKey("user_modify_info_cache"));
				PreferencesUtil.remove(getApplicationContext(), key, PreferencesUtil.getKey("user_modify_info_cache"));
			}

		});
	}
	
	 @Override
     public void onBackPressed() {
         // This uses the same exit as the title bar but sets no result intent, so the caller gets
         // no "user" extra.
         finish();
         overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
     }
	
	/**
	 * For objectKey avatar/H_123.png it shows headDir/123.png and sets picture to avatar/123.png.
	 * If the old picture was avatar/99.png, it deletes both avatar/99.png and avatar/H_99.png,
	 * then saves the new record to the DAO, the preferences and the server.
	 */
	private class AvatarUploadCallback extends AbstractUploadFileListener{

		@Override
		public void onSuccess(String objectKey) {
			Toast.makeText(context, "上传头像成功",
					Toast.LENGTH_LONG).show();
			try {
				avatarBitmap = BitMapUtil
						.getBitmap(Constants.getHeadImageDir()+objectKey.substring(objectKey.lastIndexOf("_") + 1));
				if (!StringUtil.isEmptyOrCharNull(user.getPicture())) {
					AliyunOssClientService.deleteObject(user.getPicture(), new AbstractDeleteListener(){});
					
					// The old H_ object key is rebuilt from the file name after the last '/' of
					// the old picture key, which must happen before picture is overwritten below.
					String name = user.getPicture().substring(user.getPicture().lastIndexOf("/")+1);	
					
					String hObjectKey = new StringBuffer().append("avatar/").append("H_").append(name).toString();
					
					AliyunOssClientService.deleteObject(hObjectKey, new AbstractDeleteListener(){});
				}
				String name = objectKey.substring(objectKey.lastIndexOf("_") + 1);
				avatar.setImageBitmap(avatarBitmap);
				
				user.setPicture("avatar/"+name);

				VelvivoApp.getInstance().getDaoSession()
						.getContactsDao().update(user);
				// The preference keeps the full uploaded key with H_, while user.picture holds the
				// key without that prefix.
				PreferencesUtil.putString(PersonalInfoEditActivity.this, "usericon", objectKey, "share_current_login_user_info");
				updateUserInfo("picture", user.getPicture());

			} catch (OSSException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String objectKey, OSSException exception) {
			// On failure only a toast is shown, and the user's picture key and the stored record
			// stay unchanged.
			Toast.makeText(context, "上传头像失败，请稍后再试",
					Toast.LENGTH_LONG).show();
		}

	}
}
