package com.velvivo.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import com.velvivo.bean.ImageBucket;
import com.velvivo.bean.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's pictures through MediaStore, grouped by folder (bucket). The picture screens put
 * their "recent photos" bucket here with setRecentlyPhoto; the album list shows it first.
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	private ContentResolver cr;

	private ImageBucket recentlyPhoto;

	private AlbumHelper() {
	}

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	/**
	 * Must run before getImagesBucketList.
	 */
	public void init(Context context) {
		if (cr == null) {
			cr = context.getApplicationContext().getContentResolver();
		}
	}

	/**
	 * The bucket of the newest pictures, or null when there are none.
	 */
	public void setRecentlyPhoto(ImageBucket recentlyPhoto) {
		this.recentlyPhoto = recentlyPhoto;
	}

	/**
	 * The recent photos bucket (when set) followed by one bucket per folder holding JPEG or PNG
	 * pictures, each folder's pictures newest first, folders in the order of their newest
	 * picture. Runs the queries on the calling thread.
	 */
	public List<ImageBucket> getImagesBucketList() {
		List<ImageBucket> result = new ArrayList<ImageBucket>();
		if (recentlyPhoto != null) {
			result.add(recentlyPhoto);
		}
		Map<String, String> thumbnails = getThumbnails();
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		String[] columns = { Media._ID, Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, columns,
				Media.MIME_TYPE + "=? or " + Media.MIME_TYPE + "=? or " + Media.MIME_TYPE + "=?",
				new String[] { "image/jpeg", "image/jpg", "image/png" },
				Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			try {
				int idIndex = cursor.getColumnIndexOrThrow(Media._ID);
				int dataIndex = cursor.getColumnIndexOrThrow(Media.DATA);
				int bucketIdIndex = cursor.getColumnIndexOrThrow(Media.BUCKET_ID);
				int bucketNameIndex = cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
				while (cursor.moveToNext()) {
					String imageId = String.valueOf(cursor.getInt(idIndex));
					String bucketId = cursor.getString(bucketIdIndex);
					ImageBucket bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = cursor.getString(bucketNameIndex);
						bucket.imageList = new ArrayList<ImageItem>();
						buckets.put(bucketId, bucket);
					}
					ImageItem item = new ImageItem();
					item.imageId = imageId;
					item.imagePath = cursor.getString(dataIndex);
					item.thumbnailPath = thumbnails.get(imageId);
					bucket.imageList.add(item);
					bucket.count++;
				}
			} finally {
				cursor.close();
			}
		}
		result.addAll(buckets.values());
		return result;
	}

	/**
	 * Image id (decimal) to thumbnail file path.
	 */
	private Map<String, String> getThumbnails() {
		Map<String, String> thumbnails = new HashMap<String, String>();
		String[] projection = { Thumbnails.IMAGE_ID, Thumbnails.DATA };
		Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
		if (cursor != null) {
			try {
				int imageIdIndex = cursor.getColumnIndex(Thumbnails.IMAGE_ID);
				int dataIndex = cursor.getColumnIndex(Thumbnails.DATA);
				while (cursor.moveToNext()) {
					thumbnails.put(String.valueOf(cursor.getInt(imageIdIndex)), cursor.getString(dataIndex));
				}
			} finally {
				cursor.close();
			}
		}
		return thumbnails;
	}
}
