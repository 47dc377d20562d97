/*
 * Shows up to 99 of the most recently modified JPEG and PNG images as a grid, lets the user pick
 * one, and returns its path as the result. getImages queries the media store on a worker thread.
 * It first fills thumbnailList through getThumbnail, then builds ImageItem entries that share
 * allImages and a recent-photos bucket handed to AlbumHelper. When the worker finishes, mHandler
 * builds the adapter on the main thread. The path comes back from a tapped grid view's tag, a
 * camera capture, or the grid is refilled from another album chosen in PhotoAlbumListActivity.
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
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.adapter.ShowImageSingleSelectChildAdapter;
import com.velvivo.bean.ImageBucket;
import com.velvivo.bean.ImageItem;
import com.velvivo.util.AlbumHelper;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.view.ActionBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak") public class ShowImage4SingleSelectActivity extends BaseActivity implements View.OnClickListener {
	private static final int IMAGE_ALBUM = 0;
	private static final int IMAGE_CAPTURE = 1;

	private ShowImageSingleSelectChildAdapter adapter;
	private Context context;
	private ProgressDialogUtil progressDialogUtil = null;
	private ActionBarView titleBarView;	
	private final static int SCAN_OK = 1;	
	/**
	 * The grid holds at most this many images; the worker loop stops as soon as the count reaches
	 * it.
	 */
	private int recentlyPhotoAlbumCount = 99;
	private String recentlyPhotoAlbumName = "最近照片";	
	private GridView mGridView;
	private String folderName;
	/**
	 * Maps an image id, as a decimal string, to its thumbnail file path. Filled on the worker
	 * thread before the image query, and read by the same thread.
	 */
	HashMap<String, String> thumbnailList = new HashMap<String, String>(); 
	/**
	 * Filled on the worker thread and only passed to the adapter once mHandler gets SCAN_OK, after
	 * the worker has finished adding to it.
	 */
	private List<ImageItem> allImages = new ArrayList<ImageItem>();
	ContentResolver cr;

	public interface SelectImageParam {
		/**
		 * 选择单张图片返回
		 */
		public static final String SELECT_PHOTO_RESULT_KEY = "selectPhotoPaths";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_photo_single_select);
		context = this;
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
	
	@Override
	public void finish() {
		super.finish();
	}

	private void initView() {
		progressDialogUtil = new ProgressDialogUtil(context);
		mGridView = (GridView) findViewById(R.id.child_grid);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is treated as the camera cell; taps on image cells reach onClick
				// through the adapter instead.
				if(position == 0){
					/** * 点击的是相机 */
					Intent camera = new Intent(ShowImage4SingleSelectActivity.this,CameraImagePreviewActivity.class);
					startActivityForResult(camera,IMAGE_CAPTURE);
					overridePendingTransition(R.anim.zoomin,R.anim.fade_out);
				}
			}
		});
		folderName = recentlyPhotoAlbumName;
		getImages();
		initTitleView();
	}

	private void initTitleView() {
		titleBarView = (ActionBarView)findViewById(R.id.title_bar);
		titleBarView.setTitleText(folderName);
		titleBarView.setLeft(R.drawable.back, R.string.photos);
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PhotoAlbumListActivity.class);
				startActivityForResult(intent, IMAGE_ALBUM);
				((Activity) context).overridePendingTransition(R.anim.zoomin,R.anim.fade_out);
			}
		});
		titleBarView.setRightText(R.string.cancel); //取消
		titleBarView.setRightOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An album chosen in the album list replaces the grid's data and the title. This uses the
		// adapter created once the first scan completed.
		if(requestCode == IMAGE_ALBUM && resultCode == RESULT_OK){
			Bundle b = data.getExtras();
    		List<ImageItem> datas = (List<ImageItem>) b.getSerializable("data");
    		folderName = b.getString("folderName");
    		titleBarView.setTitleText(folderName);
			adapter.updateDatas(datas);
		}else if(requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK){
			// A captured photo is returned straight away with the same result key as a grid pick,
			// so callers treat both alike.
			ImageLoader.getInstance().clearMemoryCache();
			String imagePaths = data.getExtras().getString("path");
			setResult(RESULT_OK,new Intent().putExtra(SelectImageParam.SELECT_PHOTO_RESULT_KEY, imagePaths));
			finish();
			overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		}
	}

	@Override
	public void onBackPressed() {
		back();
		super.onBackPressed();
	}

	private void back() {
		ImageLoader.getInstance().clearMemoryCache();
		finish();
		((Activity) context).overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
	}

	private void getImages(){
        // Without mounted external storage, no dialog is shown and the grid never gets an adapter.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	progressDialogUtil.startProgressDialog("正在加载...");
            new Thread(new Runnable(){
   				@Override
				public void run() {
   					getThumbnail();
                    AlbumHelper mHelper = AlbumHelper.getHelper();                      
                    Uri mImageUri = Media.EXTERNAL_CONTENT_URI;
                    String[] projection = {Media._ID,Media.DATA};
                    // Newest first by modification date, so the 99 cap keeps the most recent
                    // images.
                    Cursor mCursor = cr.query(mImageUri, projection,"mime_type=? or mime_type=? or mime_type=?", 
                    		new String[]{"image/jpeg","image/jpg","image/png"}, Media.DATE_MODIFIED + " DESC");
                    int photoIDIndex = mCursor.getColumnIndexOrThrow(Media._ID);
                    int count = 0;
                    ImageBucket recentlyPhotoAlbum = null;
                    while (mCursor.moveToNext()) {
                    	String path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
                    	String imageId = String.valueOf(mCursor.getInt(photoIDIndex));
                    	// The bucket is created only when the first row arrives, so with no
                    	// matching images it stays null and null is passed to setRecentlyPhoto.
                    	if(recentlyPhotoAlbum == null){
                    		recentlyPhotoAlbum = new ImageBucket();
                    		recentlyPhotoAlbum.imageList = new ArrayList<ImageItem>();
                    		recentlyPhotoAlbum.bucketName = recentlyPhotoAlbumName;
                    	}
                    	ImageItem photo = new ImageItem();
                    	photo.imageId = imageId;
                    	// Null when the thumbnail table has no entry for this image id.
                    	photo.thumbnailPath = thumbnailList.get(imageId);
                    	photo.imagePath = path;
                    	allImages.add(photo);
                    	recentlyPhotoAlbum.imageList.add(photo);
                    	count ++;
                    	// For example, with 150 matching images the loop stops after the 99th row,
                    	// and the bucket count is 99.
                    	if (count == recentlyPhotoAlbumCount) {
                    		break;
                    	}
                    }
                    // no bucket exists when the gallery has no images
                    if (recentlyPhotoAlbum != null) {
                    	recentlyPhotoAlbum.count = count;
                    }
                    mCursor.close();
                    mHelper.setRecentlyPhoto(recentlyPhotoAlbum);
                    // Sent after the cursor is closed and all lists are filled, so the handler
                    // sees complete data.
                    mHandler.sendEmptyMessage(SCAN_OK);
   				}
   			}).start();
        }else{
             Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
        }
    }

    private void getThumbnail() {
        String[] projection = { Thumbnails._ID,Thumbnails.IMAGE_ID, Thumbnails.DATA };
        Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null,null, null);
        getThumbnailColumnData(cursor);
        cursor.close();
    }
    
    /**
     * An empty cursor fails moveToFirst, leaving the map unchanged. For repeated image ids, the
     * last row read wins.
     */
    private void getThumbnailColumnData(Cursor cur){
        if (cur.moveToFirst()) {
            int image_idColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
            int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
            do {
                int image_id = cur.getInt(image_idColumn);
                String image_path = cur.getString(dataColumn);
                thumbnailList.put(""+image_id, image_path);
            }while (cur.moveToNext());
        }
    }

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				progressDialogUtil.stopProgressDialog();
				// The activity is passed to the adapter, which lets grid cells send their clicks
				// to onClick below.
				adapter = new ShowImageSingleSelectChildAdapter(context,allImages,ShowImage4SingleSelectActivity.this);
				mGridView.setAdapter(adapter);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		ImageLoader.getInstance().clearMemoryCache();
		// The adapter is expected to tag each image view with its path; that tag is returned under
		// the result key.
		String imagePaths = (String) v.getTag();
		setResult(RESULT_OK,new Intent().putExtra(SelectImageParam.SELECT_PHOTO_RESULT_KEY, imagePaths));
		finish();
		overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	} 
}
