/*
 * Shows a list of pictures full-screen, one page each, and saves the current one to the gallery.
 * onCreate reads the picture list, start index, title, content and type from the intent, then sets
 * up the pager, page indicator, text box and the back and download buttons. The pager's adapter
 * and the download button both index the same beans list, so page n is always beans.get(n).
 * Tapping a picture calls toggleBars, which flips isHide and slides the bars out or in. finish
 * clears the image loader's memory cache before closing.
 */
package com.velvivo.adapter.photoview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.velvivo.R;
import com.velvivo.util.BitMapUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomToast;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen pager over the pictures of a notice, homework or post (the ImageDetailBean list in
 * the intent). The urls are full addresses, or local paths for a post not uploaded yet. Tapping
 * toggles the top and bottom bars, and the download button copies the current picture into the
 * gallery.
 */
public class ImagePagerActivity extends FragmentActivity {

    private HackyViewPager mPager;
    private RelativeLayout rlBack;
    private ImageView downloadBtn;
    private TextView indicator;
    private TextView titleTv;
    private TextView contentTv;
    private RelativeLayout rLayoutTop;
    private RelativeLayout rLayoutBottom;
    private RelativeLayout contentRl;
    private List<ImageDetailBean> beans;
    private int pagerPosition;
    private String title;
    private String content;
    private String type;
    /**
     * Bundle key under which onSaveInstanceState stores the current page and onCreate reads it
     * back.
     */
    private final String STATE_POSITION = "STATE_POSITION";
    public final String EXTRA_IMAGE_INDEX = "image_index";
    public final String EXTRA_IMAGE_BEANS = "image_beans";
    public final String EXTRA_TITLE = "title";
    public final String EXTRA_CONTENT = "content";
    public final String EXTRA_TYPE = "type";
    /**
     * True while the bars are slid out; toggleBars flips it before choosing which animations to
     * run.
     */
    private boolean isHide = false;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_detail_pager);

        Intent intent = getIntent();
        // Defaults to the first picture when the caller passes no index.
        pagerPosition = intent.getIntExtra(EXTRA_IMAGE_INDEX, 0);
        // Read before setAdapter below, because the adapter's getCount reads beans.
        beans = (List<ImageDetailBean>) intent.getSerializableExtra(EXTRA_IMAGE_BEANS);
        title = intent.getStringExtra(EXTRA_TITLE);
        content = intent.getStringExtra(EXTRA_CONTENT);
        type = intent.getStringExtra(EXTRA_TYPE);

        mPager = (HackyViewPager) findViewById(R.id.pager);
        // The adapter must be set before setCurrentItem, or there would be no page to select.
        mPager.setAdapter(new ImagePagerAdapter());
        indicator = (TextView) findViewById(R.id.indicator);
        rLayoutTop = (RelativeLayout) findViewById(R.id.rLayout_top);
        rLayoutBottom = (RelativeLayout) findViewById(R.id.rLayout_bottom);
        contentRl = (RelativeLayout) findViewById(R.id.rl_content);
        titleTv = (TextView) findViewById(R.id.text_title);
        contentTv = (TextView) findViewById(R.id.text_detail);

        // Notices pass only the content; a thread's posts also pass the thread title.
        if (ChatImagePagerActivity.ImageViewType.NOTICE.equals(type)
                || ChatImagePagerActivity.ImageViewType.SHOW.equals(type)) {
            // Either text makes the box visible; a missing text hides only its own TextView, so
            // with both missing the box keeps the visibility set in its layout.
            if (!StringUtil.isEmptyOrCharNull(content)) {
                contentRl.setVisibility(View.VISIBLE);
                contentTv.setText(content);
            } else {
                contentTv.setVisibility(View.GONE);
            }

            if (!StringUtil.isEmptyOrCharNull(title)) {
                contentRl.setVisibility(View.VISIBLE);
                titleTv.setText(title);
            } else {
                titleTv.setVisibility(View.GONE);
            }
        }

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // arg0 is zero-based: the third of 5 pictures shows "3/5".
                indicator.setText(getString(R.string.viewpager_indicator, arg0 + 1, mPager.getAdapter().getCount()));
            }

        });

        // A restored position overrides the index from the intent.
        if (savedInstanceState != null) {
            // getInt returns 0 if the key is absent.
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        // ViewPager clamps the index to the page range, so an index of 7 with 5 pictures opens the
        // last page.
        mPager.setCurrentItem(pagerPosition);
        // Set here because selecting the page that is already current, such as index 0, does not
        // fire onPageSelected.
        indicator.setText(getString(R.string.viewpager_indicator, mPager.getCurrentItem() + 1, mPager.getAdapter().getCount()));

        rlBack = (RelativeLayout) findViewById(R.id.rl_bar_back);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so the closing uses the fade animations instead of the
                // default transition.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        downloadBtn = (ImageView) findViewById(R.id.bar_btn_download);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager position is also the list index, because the adapter builds page n
                // from beans.get(n).
                saveImage(beans.get(mPager.getCurrentItem()).getUrl());
            }
        });
    }

    /**
     * A local picture is copied as it is. A remote one is copied from the loader's disk cache,
     * after loading it first when it is not there yet.
     */
    private void saveImage(String url) {
        try {
            if (!url.contains("://")) {
                BitMapUtil.saveBitmap(this, url);
                CustomToast.showToast(this, "图片已保存，可在相册中wefavo目录查看！", CustomToast.SHOW_TIME);
                return;
            }
            // The remote url is looked up unchanged; toUri also leaves it unchanged, so this is
            // the key the pager used to display and cache it.
            File cached = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
            if (cached != null) {
                BitMapUtil.saveBitmap(this, cached.getAbsolutePath());
                CustomToast.showToast(this, "图片已保存，可在相册中wefavo目录查看！", CustomToast.SHOW_TIME);
                return;
            }
            // loadImage is asynchronous. saveImage returns right after starting it, and the result
            // toast comes from these callbacks.
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The file is looked up again after loading, because it is only in the disk
                    // cache once the load has written it there.
                    File f = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                    if (f != null) {
                        BitMapUtil.saveBitmap(ImagePagerActivity.this, f.getAbsolutePath());
                        CustomToast.showToast(ImagePagerActivity.this, "图片已保存，可在相册中wefavo目录查看！", CustomToast.SHOW_TIME);
                    } else {
                        CustomToast.showToast(ImagePagerActivity.this, "图片保存失败，请稍后再试！", CustomToast.SHOW_TIME);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    CustomToast.showToast(ImagePagerActivity.this, "图片下载失败，请稍后再试", CustomToast.SHOW_TIME);
                }
            });
        } catch (Exception e) {
            // Any exception from the local copy or the cache lookup ends in the failure toast
            // instead of escaping the click handler.
            CustomToast.showToast(this, "图片保存失败，请稍后再试！", CustomToast.SHOW_TIME);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, so the same picture stays on screen after the activity is
        // recreated.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    @Override
    public void finish() {
        // Only the in-memory bitmaps are released; the disk cache that saveImage reads is left as
        // it is.
        ImageLoader.getInstance().clearMemoryCache();
        super.finish();
    }

    /**
     * Slides both bars out, or back in. Back and download stay disabled while the bars are away.
     */
    private void toggleBars() {
        // All four animations are loaded again on each toggle, and listeners are attached only to
        // the top ones.
        final Animation top_in = AnimationUtils.loadAnimation(this, R.anim.top_in);
        top_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Back and download are enabled again only when the top bar has finished sliding
                // in.
                rlBack.setEnabled(true);
                downloadBtn.setEnabled(true);
            }
        });

        final Animation top_out = AnimationUtils.loadAnimation(this, R.anim.top_out);
        top_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Back and download are disabled as soon as the top bar starts sliding out, so no
                // tap can reach them while they leave.
                rlBack.setEnabled(false);
                downloadBtn.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        final Animation bottom_in = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        final Animation bottom_out = AnimationUtils.loadAnimation(this, R.anim.bottom_out);

        // Flipped first, so the first tap (false to true) slides the bars out and the second
        // brings them back.
        isHide = !isHide;
        if (isHide) {
            rLayoutTop.startAnimation(top_out);
            rLayoutBottom.startAnimation(bottom_out);
        } else {
            rLayoutTop.startAnimation(top_in);
            rLayoutBottom.startAnimation(bottom_in);
        }
    }

    /**
     * Each page view is built fresh in instantiateItem and removed in destroyItem; views are never
     * reused.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent because the view is added to the container by hand below.
            View view = getLayoutInflater().inflate(R.layout.image_detail_item, null);
            final PhotoView mImageView = (PhotoView) view.findViewById(R.id.img_photo_view);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);

            mImageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    toggleBars();
                }
            });

            // The spinner shows until the picture is on screen or has failed.
            ImageLoader.getInstance().displayImage(ImageGridAdapter.toUri(beans.get(position).getUrl()), mImageView,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            progressBar.setVisibility(View.GONE);
                            // On failure the failure drawable replaces whatever the view held, and
                            // the spinner is hidden.
                            mImageView.setImageResource(R.drawable.picture_failure);
                        }
                    });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }

    }

}
