package com.velvivo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.util.BitMapUtil;
import com.velvivo.util.DensityUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

/**
 * Crops an avatar: the picture at "src_path" fills a screen-wide square that the user can pan and
 * zoom; "confirm" saves what the square shows as a PNG at "save_path" and returns RESULT_OK with
 * that path under "save_path".
 */
public class CropImageActivity extends BaseActivity {

	/**
	 * Longest side of the saved avatar in pixels.
	 */
	private static final int MAX_SIDE = 640;
	private ActionBarView titleBarView;
	private PhotoView cropImage;
	private Bitmap bitmap;
	private String srcPath;
	private String savePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		srcPath = getIntent().getStringExtra("src_path");
		savePath = getIntent().getStringExtra("save_path");
		initTitleView();

		int side = DensityUtil.getWidthPixels(this);
		cropImage = (PhotoView) findViewById(R.id.crop_image);
		cropImage.setLayoutParams(new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
		// Centre-crop keeps the square covered at every zoom, so the crop never holds blank space.
		cropImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		try {
			// Decoded upright, with the shorter side as wide as the square.
			bitmap = BitMapUtil.getBitmap(srcPath, side);
		} catch (FileNotFoundException e) {
			bitmap = null;
		}
		if (bitmap == null) {
			CustomToast.showToast(this, "图片读取失败", CustomToast.SHOW_TIME);
			back();
			return;
		}
		cropImage.setImageBitmap(bitmap);
	}

	private void initTitleView() {
		titleBarView = (ActionBarView) findViewById(R.id.title_bar);
		titleBarView.setTitleText(R.string.pick_crop_title);
		titleBarView.setLeft(R.drawable.back, R.string.cancel);
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		titleBarView.setRightText(R.string.confirm);
		titleBarView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				crop();
			}
		});
	}

	/**
	 * Maps the square back onto the bitmap through the displayed rectangle, cuts that part out and
	 * writes it.
	 */
	private void crop() {
		if (bitmap == null) {
			return;
		}
		RectF rect = cropImage.getDisplayRect();
		float scale = bitmap.getWidth() / rect.width();
		int x = Math.max(0, (int) (-rect.left * scale));
		int y = Math.max(0, (int) (-rect.top * scale));
		int w = Math.min((int) (cropImage.getWidth() * scale), bitmap.getWidth() - x);
		int h = Math.min((int) (cropImage.getHeight() * scale), bitmap.getHeight() - y);
		int size = Math.min(w, h);
		if (size <= 0) {
			return;
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, size, size);
		if (size > MAX_SIDE) {
			Bitmap scaled = Bitmap.createScaledBitmap(cropped, MAX_SIDE, MAX_SIDE, true);
			if (scaled != cropped && cropped != bitmap) {
				cropped.recycle();
			}
			cropped = scaled;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(savePath);
			cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			CustomToast.showToast(this, "图片保存失败，请稍后再试！", CustomToast.SHOW_TIME);
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (cropped != bitmap && !cropped.isRecycled()) {
				cropped.recycle();
			}
		}
		setResult(RESULT_OK, new Intent().putExtra("save_path", savePath));
		back();
	}

	private void back() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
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
}
