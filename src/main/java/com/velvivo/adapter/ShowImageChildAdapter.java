/*
 * Feeds a photo-picker grid whose first cell is a camera tile and whose other cells show local
 * images, of which the user can tick up to maxCount. Selection lives in mSelectMap, keyed by image
 * path. selectCount and the activity's done button are updated from one checkbox listener, and
 * checkbox ticks and image taps both go through it. getSelectItems reads the map back. updateDatas
 * swaps the list but leaves selections and the count as they are.
 */
package com.velvivo.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.velvivo.R;
import com.velvivo.bean.ImageItem;
import com.velvivo.view.CustomToast;
import com.velvivo.view.MyImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShowImageChildAdapter extends BaseAdapter {
	
	private List<ImageItem> list;
	private Context context;
	protected LayoutInflater mInflater;
	private Button doneBtn;
	/**
	 * LinkedHashMap keeps first-insertion order, so getSelectItems returns paths in the order they
	 * were first touched; unticked paths remain as false entries.
	 */
	private Map<String, Boolean> mSelectMap = new LinkedHashMap<String, Boolean>();
	private int maxCount = 6;
	/**
	 * Number of ticked images; it must stay equal to the count of true entries in mSelectMap.
	 */
	private int selectCount = 0;	 
	private float density=0;
	private int finalDimens = 0; 
	private int standard = 113;
	DisplayImageOptions options;


	public ShowImageChildAdapter(Context context, List<ImageItem> list,GridView mGridView, boolean needOriginal) {
		this.list = list;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		// context must be an Activity whose layout holds btn_done, or the cast fails.
		doneBtn = (Button) ((Activity)context).findViewById(R.id.btn_done);
		
		
		/*标准113dpi为单位，初始化像素单位格子大小*/
		DisplayMetrics metric=new DisplayMetrics();		
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metric);
		density = metric.density;
		// A density of 2.5 is raised to 3.0, and density is cast to int before multiplying, so
		// cells are 113 px at 1.0 and 1.5, 226 at 2.0 and 339 at 2.5 or 3.0.
		if(density == 2.5f ){
			density = 3.0f;
		}
		finalDimens = (int)density * standard;
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inSampleSize = 2;
		opt.outHeight = 50;
		opt.outWidth = 50;
		// Grid thumbnails skip the memory cache but use the disk cache, decode as RGB_565 and are
		// subsampled.
		options =new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.load_image_bg)
		.showImageForEmptyUri(R.drawable.no_local_picture).showImageOnFail(R.drawable.no_local_picture)
		.resetViewBeforeLoading(true).cacheInMemory(false)
		.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).decodingOptions(opt)
		.build();
	}
	


	public void updateDatas(List<ImageItem> list){
		this.list = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size() + 1; // 增加一个拍照图片

	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the camera tile and has no item; other positions map to list index
		// position - 1.
		if(position == 0 ){
			return null;
		}
		return list.get(position - 1);
	}
	
	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null ) {
			convertView = mInflater.inflate(R.layout.activity_show_photo_grid_child_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_image);
			viewHolder.mImageView.setLayoutParams(new FrameLayout.LayoutParams(finalDimens, finalDimens));
			viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
			viewHolder.cameraLayout = (RelativeLayout) convertView.findViewById(R.id.camera);
			viewHolder.cameraLayout.setLayoutParams(new FrameLayout.LayoutParams(finalDimens, finalDimens));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled cell drops its previous image before the new load starts.
			viewHolder.mImageView.setImageResource(R.drawable.no_local_picture);
		}

		if (position > 0) {
			final ImageItem item = list.get(position - 1);
			viewHolder.mImageView.setTag(item.imagePath);
			viewHolder.cameraLayout.setVisibility(View.GONE);
			final ViewHolder holder = viewHolder;
			// Replaced on each bind so that the listener refers to this cell's item.
			viewHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					boolean isSelect;
					if(mSelectMap.containsKey(item.imagePath)){
						isSelect = mSelectMap.get(item.imagePath);
					}else{
						isSelect = false;
					}
					// Example at 6 of 6: ticking a seventh unticked image resets the box, which
					// re-enters this listener unchecked. That nested call adds 1 and subtracts 1,
					// records false and leaves the count at 6, and the toast follows.
					if(isChecked && selectCount >= maxCount && !isSelect){
						holder.mCheckBox.setChecked(false);
						CustomToast.showToast(context, "您最多只能选择" + maxCount + "张图片", 1000);
					}else{
						// A tick on a path not already true adds one and animates. The first
						// selection turns the button green.
						if(!(mSelectMap.containsKey(item.imagePath) && mSelectMap.get(item.imagePath))){
							addAnimation(holder.mCheckBox);
							selectCount++;
							doneBtn.setText("确定(" + selectCount+"/"+maxCount+")");
				            doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
				            if(selectCount == 1){
				            	doneBtn.setBackgroundResource(R.drawable.common_button_green);
				            }
						}
						// Unticking subtracts one; at zero the button returns to its plain label
						// and white style.
						if(!isChecked){
							selectCount--;
							if(selectCount ==0){
								doneBtn.setText("确定");
						        doneBtn.setTextColor(Color.parseColor("#000000"));
						        doneBtn.setBackgroundResource(R.drawable.common_button_white_highlighted);
							}else{
								doneBtn.setText("确定(" + selectCount+"/"+maxCount+")");
							}
						}
						mSelectMap.put(item.imagePath, isChecked);
					}
				}
			});
			// The new listener is set before this call, so a state change on a recycled box
			// updates this item. Both directions net to zero change in selectCount.
			viewHolder.mCheckBox.setChecked(mSelectMap.containsKey(item.imagePath) ? mSelectMap.get(item.imagePath) : false);

			// A tap on the image toggles the box, so selection always goes through the checkbox
			// listener.
			viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((mSelectMap.containsKey(item.imagePath) && mSelectMap.get(item.imagePath))) {
						holder.mCheckBox.setChecked(false);
					} else {
						holder.mCheckBox.setChecked(true);
					}
				}

			});

			ImageLoader.getInstance().displayImage("file://" +item.imagePath, viewHolder.mImageView, options);
        } else {
			viewHolder.cameraLayout.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private void addAnimation(View view) {
		// The box grows from half size up to 1.3 and settles back at 1.0 within 150 ms.
		float [] vaules = new float[]{0.5f,0.6f,0.7f,0.8f,0.9f,1.0f,1.1f,1.2f,1.3f,1.25f,1.2f,1.15f,1.1f,1.0f};
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
				ObjectAnimator.ofFloat(view, "scaleY", vaules));
		set.setDuration(150);
		set.start();
	}
	
	/**
	 * Only paths whose entry is true are returned.
	 */
	public List<String> getSelectItems(){
		List<String> list = new ArrayList<String>();
		Iterator<Map.Entry<String, Boolean>> it = mSelectMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Boolean> entry = it.next();
			if(entry.getValue()){
				list.add(entry.getKey());
			}
		}
		return list;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null)
			super.unregisterDataSetObserver(observer);
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public CheckBox mCheckBox;
		public  RelativeLayout cameraLayout;
	}

}
