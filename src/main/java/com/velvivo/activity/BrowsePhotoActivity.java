/*
 * Shows the chosen photo paths in a pager of zoomable PhotoViews, starting at the given position,
 * with a "current/total" title that is refreshed on every page change and every delete. A delete
 * first tells the live composer instance, then shrinks this screen's own list, and the adapter
 * rebuilds every page from that list. The screen closes itself once the list is empty. Leaving
 * through the back button, the title bar or an emptied list clears the image loader's memory
 * cache.
 */
package com.velvivo.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.adapter.photoview.HackyViewPager;
import com.velvivo.view.ActionBarView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Pages through the photos chosen for a post before it is sent (extras "paths", "position",
 * "type"), and lets the user drop one. A dropped photo is removed from the composer that opened
 * this screen: type 0 is BabyshowAddActivity, any other type NoticeAddActivity.
 */
public class BrowsePhotoActivity extends BaseActivity {

	private ActionBarView titleBarView;
	private HackyViewPager mPager;
	private BrowsePagerAdapter adapter;
	/**
	 * Owned by this screen; the adapter's page count and each page's image both come from this
	 * list.
	 */
	private List<String> paths = new ArrayList<String>();
	private int position;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_photo);
		Bundle extras = getIntent().getExtras();
		// A copy, so removing here never touches a list the composer still holds.
		paths.addAll(extras.getStringArrayList("paths"));
		position = extras.getInt("position", 0);
		type = extras.getInt("type", 0);
		initTitleView();
		mPager = (HackyViewPager) findViewById(R.id.browse_photo_pager);
		adapter = new BrowsePagerAdapter();
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				showIndicator();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Set after the adapter so the pager has pages to move to; showIndicator is also called
		// directly, so the title is right even when no page change is reported, as when the
		// position is 0.
		mPager.setCurrentItem(position);
		showIndicator();
	}

	private void initTitleView() {
		titleBarView = (ActionBarView) findViewById(R.id.title_bar);
		titleBarView.setLeft(R.drawable.back, R.string.back);
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		titleBarView.setRightText(R.string.pick_delete);
		titleBarView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCurrent();
			}
		});
	}

	/**
	 * Title "current/total", e.g. "2/5".
	 */
	private void showIndicator() {
		titleBarView.setTitleText(getString(R.string.viewpager_indicator, mPager.getCurrentItem() + 1, paths.size()));
	}

	private void deleteCurrent() {
		// Deleting the last photo of 5 (index 4) leaves the pager on the new last index 3, and the
		// title reads 4/4. Deleting index 2 of 5 keeps index 2, which now shows the former fourth
		// photo, and the title reads 3/4.
		int current = mPager.getCurrentItem();
		String path = paths.get(current);
		// The composer is told first, while the path is still in this list; if that composer no
		// longer exists, only this screen's list changes.
		if (type == 0) {
			if (BabyshowAddActivity.getInstance() != null) {
				BabyshowAddActivity.getInstance().deletePhoto(path);
			}
		} else {
			if (NoticeAddActivity.getInstance() != null) {
				NoticeAddActivity.getInstance().deletePhoto(path);
			}
		}
		paths.remove(current);
		// The last photo gone leaves nothing to show.
		if (paths.size() == 0) {
			back();
			return;
		}
		// Must follow the removal, so that getCount already reports the smaller size when the
		// pages are rebuilt.
		adapter.notifyDataSetChanged();
		showIndicator();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		// Frees the full-size photos that the shared ImageLoader kept in memory while paging.
		ImageLoader.getInstance().clearMemoryCache();
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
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

	private class BrowsePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own root view, which instantiateItem returns.
			return view == object;
		}

		/**
		 * Pages are rebuilt after a delete, so each shows the path now at its position.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(R.layout.image_detail_item, null);
			PhotoView photoView = (PhotoView) view.findViewById(R.id.img_photo_view);
			ImageLoader.getInstance().displayImage("file://" + paths.get(position), photoView);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
