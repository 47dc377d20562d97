/*
 * Lets the user pick a photo album and hands its images back to the calling screen. onCreate
 * initializes the AlbumHelper singleton, builds the title bar and list, then scans for image
 * buckets on a background thread. When the scan finishes, the thread posts SCAN_OK to mHandler,
 * which on the main thread closes the progress dialog and attaches a PhotoAlbumAdapter over
 * albumList. Tapping an album returns RESULT_OK with its images and bucket name and closes the
 * screen; the cancel button closes without setting a result.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.adapter.PhotoAlbumAdapter;
import com.velvivo.bean.ImageBucket;
import com.velvivo.bean.ImageItem;
import com.velvivo.util.AlbumHelper;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.view.ActionBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class PhotoAlbumListActivity extends BaseActivity {
	
	/**
	 * Value of Message.what that the scan thread sends once helper.getImagesBucketList has
	 * returned.
	 */
	private static final int SCAN_OK = 1;
	private ActionBarView titleBarView;
	private Context context;
	private ProgressDialogUtil progressDialogUtil = null;
	private ListView photoAlbumListView;
	private PhotoAlbumAdapter adapter;
	private AlbumHelper helper;
	/**
	 * Replaced as a whole by the scan thread's result rather than filled in place, so the adapter
	 * built in mHandler wraps whichever list is current at that moment.
	 */
	private List<ImageBucket> albumList = new ArrayList<ImageBucket>();
	private List<ImageItem> allImages = new ArrayList<ImageItem>();
	private final int recentlyPhotoAlbumCount=99;
	private final String recentlyPhotoAlbumName="最近照片";
	/**
	 * Created during field initialization on the main thread, so handleMessage runs on the UI
	 * thread and may touch views; any other what value is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				progressDialogUtil.stopProgressDialog();
				// A new adapter is built instead of updating an old one, because albumList now
				// refers to a different list object than at startup.
				adapter = new PhotoAlbumAdapter(context, albumList);
				photoAlbumListView.setAdapter(adapter);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_album);
		context = this;
		// The helper must be initialized with the context before getImages asks it for buckets on
		// the worker thread.
		helper = AlbumHelper.getHelper();
		helper.init(context);
		// initView must run before getImages, which uses the progressDialogUtil that initView
		// creates.
		initView();
		getImages();
	}

	private void initView() {
		initTitleView();
		progressDialogUtil = new ProgressDialogUtil(context);
		photoAlbumListView = (ListView) findViewById(R.id.photo_album_lv);
		photoAlbumListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// position indexes albumList directly; no header views are added to this
						// ListView.
						List<ImageItem> childList = albumList.get(position).imageList;
						Bundle bundle = new Bundle();
						// The cast compiles for any List but succeeds at runtime only if the list
						// object inside the bucket implements Serializable.
						bundle.putSerializable("data",
								(Serializable) childList);
						bundle.putString("folderName", albumList.get(position).bucketName);
						// The launching intent is reused as the result, so extras the caller
						// passed in come back alongside data and folderName.
						setResult(RESULT_OK, getIntent().putExtras(bundle));
						finish();
						((Activity)context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				});
	}

	private void initTitleView() {
		titleBarView = (ActionBarView) findViewById(R.id.title_bar);
		titleBarView.setTitleText(R.string.photo_album);
		titleBarView.setRightText(R.string.cancel);
		titleBarView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				((Activity)context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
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
	/**
	 * 加载所有图片
	 */
	private void getImages() {
		// Without mounted external storage a toast is shown and no scan starts, so no progress
		// dialog appears and the list stays empty.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialogUtil.startProgressDialog("正在加载...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; the new list reaches the UI thread through the message
				// sent next.
				albumList = helper.getImagesBucketList();
				mHandler.sendEmptyMessage(SCAN_OK);
			}
		}).start();
	}
}
