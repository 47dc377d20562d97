/*
 * Launches the camera app for a new temp file, shows the returned shot, and finishes either with
 * the file's path or as cancelled. The path is kept in cameraPhotoPath, which is set before each
 * capture and saved across recreation, because the preview reads that file and not the returned
 * intent.
 */
package com.velvivo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.avos.avoscloud.AVAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.Constants;
import com.velvivo.R;

import java.io.File;

/**
 * Takes a photo with the camera app and shows it before it is used. "Use" returns RESULT_OK with
 * the file path under "path"; "retake" opens the camera again; cancelling the camera returns
 * RESULT_CANCELED.
 */
public class CameraImagePreviewActivity extends BaseActivity {

	/**
	 * Request code that onActivityResult matches against.
	 */
	private static final int IMAGE_CAPTURE = 1;
	private static final String STATE_PATH = "camera_photo_path";
	private ImageView previewImage;
	private String cameraPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_image_preview);
		previewImage = (ImageView) findViewById(R.id.camera_preview_image);
		findViewById(R.id.camera_preview_retake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retake deletes the rejected file first, so it does not stay in the temp folder.
				new File(cameraPhotoPath).delete();
				imageCapture();
			}
		});
		findViewById(R.id.camera_preview_use).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Use keeps the file in place and hands its path to the caller.
				setResult(RESULT_OK, new Intent().putExtra("path", cameraPhotoPath));
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		// Recreated while the camera was open: the shot comes back in onActivityResult.
		if (savedInstanceState != null) {
			cameraPhotoPath = savedInstanceState.getString(STATE_PATH);
		} else {
			imageCapture();
		}
	}

	private void imageCapture() {
		// Each shot is named by the current milliseconds, as "<temp dir>/<ms>.jpg".
		cameraPhotoPath = Constants.getTempDir() + System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPhotoPath)));
		startActivityForResult(intent, IMAGE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IMAGE_CAPTURE) {
			// Any other result, including backing out of the camera, ends this screen as
			// cancelled, even after a retake.
			if (resultCode == RESULT_OK) {
				ImageLoader.getInstance().displayImage("file://" + cameraPhotoPath, previewImage);
			} else {
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a screen recreated while the camera is open still knows where the camera wrote.
		outState.putString(STATE_PATH, cameraPhotoPath);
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
}
