/*
 * Lets the user pick photos from device storage and returns the chosen file paths to the calling
 * screen. onCreate reads the selection limit and the original-size flag from the intent, then
 * getImages starts a worker thread. That thread fills the thumbnail map, queries up to 99 of the
 * newest JPEG/PNG images into allImages, stores them as the recent bucket in AlbumHelper, and
 * posts SCAN_OK so the handler builds the grid adapter on the main thread. Results go back under
 * SELECT_PHOTO_RESULT_KEY, either from the done button or straight after a camera capture.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.adapter.ShowImageChildAdapter;
import com.velvivo.bean.ImageBucket;
import com.velvivo.bean.ImageItem;
import com.velvivo.util.AlbumHelper;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.view.ActionBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ShowImageActivity extends BaseActivity {
	private Context context;
	private ActionBarView titleBarView;
	private GridView mGridView;
	
	private ShowImageChildAdapter adapter;
	/**
	 * What the scan thread posts to mHandler once allImages is filled.
	 */
	private final int SCAN_OK = 1;
	private ProgressDialogUtil progressDialogUtil = null;
	/**
	 * Caps the scan: with 99, the loop stops after the 99th newest image.
	 */
	private int recentlyPhotoAlbumCount = 99;
	private String recentlyPhotoAlbumName = "最近照片";
	private String folderName;
	private List<ImageItem> allImages = new ArrayList<ImageItem>();
	/**
	 * Used as the selection limit when the caller passes no canSelectCount extra.
	 */
	private final int DEFAULT_COUNT = 6;
	private int canSelectCount;
	private boolean needOriginal;

	/**
	 * Request codes that onActivityResult uses to tell the camera result from the album-list
	 * result.
	 */
	private final int IMAGE_CAPTURE = 1;
	private final int IMAGE_ALBUM = 0;
	
	public interface SelectImageParam {
		/**
		 * Extra key under which the selected paths are returned, as an ArrayList of strings.
		 */
		final String SELECT_PHOTO_RESULT_KEY = "selectPhotoPaths";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_photo);
		canSelectCount = getIntent().getIntExtra("canSelectCount",DEFAULT_COUNT);
		needOriginal = getIntent().getBooleanExtra("needOriginal",false);
		
		context = this;
		// Must be set before initView, because the scan thread started there queries through cr.
		cr = context.getContentResolver();
		
		initView();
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

	private void initView() {
		progressDialogUtil = new ProgressDialogUtil(context);
		mGridView = (GridView) findViewById(R.id.child_grid);
		// Set before initTitleView so the title first shows the recent-photos bucket.
		folderName = recentlyPhotoAlbumName;
		getImages();
		initTitleView();

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});

		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {// 通过GridView的OnItemClickListener接口为每一项绑定事件
				// Only position 0, the camera entry, is handled by this listener; other positions
				// do nothing here.
				if (position == 0) {
					Intent intent = new Intent(ShowImageActivity.this, CameraImagePreviewActivity.class);
					startActivityForResult(intent, IMAGE_CAPTURE);
					overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}
			}
		});
		// Pauses image loading while the grid scrolls or flings.
		mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
	}

	private void done() {
		ImageLoader.getInstance().clearMemoryCache();
		List<String> selectPaths = new ArrayList<String>();
		// With no adapter yet (scan unfinished or no storage) or nothing selected, done does
		// nothing and the screen stays open.
		if (adapter != null && adapter.getSelectItems().size() > 0) {
			selectPaths.addAll(adapter.getSelectItems());
			Bundle bundle = new Bundle();
			bundle.putStringArrayList(SelectImageParam.SELECT_PHOTO_RESULT_KEY, (ArrayList<String>) selectPaths);
			// The result reuses the launching intent with extras added, so the caller also gets
			// back its own original extras.
			this.setResult(RESULT_OK, getIntent().putExtras(bundle));
			((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			this.finish();
		}
	}

	private void initTitleView() {
		// title
		titleBarView = (ActionBarView) findViewById(R.id.title_bar);
		titleBarView.setTitleText(folderName);
		titleBarView.setLeft(R.drawable.back, "相册");
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, PhotoAlbumListActivity.class);
				startActivityForResult(intent, IMAGE_ALBUM);
				((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		titleBarView.setRightText(R.string.cancel);
		titleBarView.setRightOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
	}

	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The album list returns a serializable image list and a folder name; if the adapter is
		// not built yet, only the title changes.
		if (requestCode == IMAGE_ALBUM && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			List<ImageItem> datas = (List<ImageItem>) bundle.getSerializable("data");
			folderName = bundle.getString("folderName");
			titleBarView.setTitleText(folderName);
			if (adapter != null) adapter.updateDatas(datas);
		} else if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(data.getExtras().getString("path"));
			Bundle bundle = new Bundle();
			bundle.putStringArrayList(SelectImageParam.SELECT_PHOTO_RESULT_KEY, paths);
			this.setResult(RESULT_OK, getIntent().putExtras(bundle));
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			back();
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		// No result is set here, so a plain cancel or back press gives the caller RESULT_CANCELED
		// unless a capture already set RESULT_OK.
		ImageLoader.getInstance().clearMemoryCache();
		this.finish();
		System.gc();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	// 利用ContentProvider在子线程中扫描手机中的图片，取最近的若干张
	ContentResolver cr;

	private void getImages() {
		// Without mounted storage no scan runs, so the adapter stays null and done has no effect.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialogUtil.startProgressDialog("正在加载...");
		// 显示进度条
		new Thread(new Runnable() {
			@Override
			public void run() {
				getThumbnail();
				AlbumHelper helper = AlbumHelper.getHelper();
				Uri mImageUri = Media.EXTERNAL_CONTENT_URI;
				String[] columns = { Media._ID, Media.DATA };
				// Matches three image MIME types, newest modified first, so the rows kept below
				// are the most recent ones.
				Cursor mCursor = cr.query(mImageUri, columns, Media.MIME_TYPE + "=? or " + Media.MIME_TYPE + "=? or " + Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/jpg", "image/png" }, Media.DATE_MODIFIED + " DESC");
				int photoIDIndex = mCursor.getColumnIndexOrThrow(Media._ID);
				int count =0;
				ImageBucket bucket = new ImageBucket();
				bucket.imageList = new ArrayList<ImageItem>();
				bucket.bucketName = recentlyPhotoAlbumName;
				while (mCursor.moveToNext()) {
					String path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
					String imageId = String.valueOf(mCursor.getInt(photoIDIndex)); 
					ImageItem i = new ImageItem();
					i.imageId = imageId;
					// Null when the thumbnail table has no row for this image id.
					i.thumbnailPath = thumbnailList.get(imageId);
					i.imagePath = path;
					allImages.add(i);
					bucket.imageList.add(i);
					count++;
					if (count == recentlyPhotoAlbumCount) {
						break;
					}
				}
				bucket.count = count;

				mCursor.close();
				helper.setRecentlyPhoto(bucket);
				// The adapter and grid must be set up on the main thread, so the worker hands off
				// through the handler.
				mHandler.sendEmptyMessage(SCAN_OK);
			}
		}).start();
	}

	@SuppressLint("DefaultLocale")
	private void getThumbnail() {
		String[] projection = { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
		Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
		getThumbnailColumnData(cursor);
		// Runs before the image query in run(), so the map is complete when image ids are looked
		// up.
		cursor.close();
	}

	@SuppressLint("DefaultLocale")
	private void getThumbnailColumnData(Cursor cur) {
		// An empty thumbnail cursor leaves the map empty, and every image then gets a null
		// thumbnail path.
		if (cur.moveToFirst()) {
			int image_idColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
			String image_path;
			int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
			do {
				// Get the field values
				int image_id = cur.getInt(image_idColumn);
				image_path = cur.getString(dataColumn);
				// Keys are the decimal id text, matching String.valueOf(int) in the image loop; a
				// repeated image id keeps the last row's path.
				thumbnailList.put("" + image_id, image_path);
			} while (cur.moveToNext());
		}
	}

	/**
	 * Written on the scan thread, then only read from it during the image loop.
	 */
	HashMap<String, String> thumbnailList = new HashMap<String, String>();

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				progressDialogUtil.stopProgressDialog();
				// Reads allImages, which the worker finished writing before it posted SCAN_OK.
				adapter = new ShowImageChildAdapter(context, allImages, mGridView, needOriginal);
				adapter.setMaxCount(canSelectCount);
				mGridView.setAdapter(adapter);
				break;
			}
		}
	};
}
