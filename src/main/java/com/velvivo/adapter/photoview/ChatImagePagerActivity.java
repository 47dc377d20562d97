/*
 * Shows a swipeable, full-screen pager of images passed in the launching Intent as a list of
 * ImageDetailBean, starting at a given index and restoring the last page after recreation. Each
 * page shows a locally cached file, or first downloads it through AliyunOssClientService with the
 * key "chat/" plus its url into the thumbnail directory. The type extra decides the overlay:
 * notice and show pages show the title and content texts, and chat pages show the post time of the
 * current page. curPicUrl and curPostTime track the page in view and feed the download button,
 * which saves that image. Tapping a photo slides the top and bottom bars out or back in.
 */
package com.velvivo.adapter.photoview;

import android.content.Intent;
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

import com.aliyun.mbaas.oss.model.OSSException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.net.AbstractGetFileListener;
import com.velvivo.net.AliyunOssClientService;
import com.velvivo.util.BitMapUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomToast;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ChatImagePagerActivity extends FragmentActivity {

    private HackyViewPager mPager;
    private RelativeLayout rlBack;
    /**
     * Url of the page in view, updated in onPageSelected; the download button appends it to the
     * thumbnail directory to find the local file.
     */
    private String curPicUrl;
    private String curPostTime;
    private ImageView downloadBtn;
    private TextView indicator;
    private TextView titleTv;
    private TextView contentTv;
    private TextView postTimeTv;
    private RelativeLayout rLayoutTop;
    private RelativeLayout rLayoutBottom;
    private RelativeLayout contentRl;
    private RelativeLayout postTimeRl;
    private List<ImageDetailBean> beans;
    private int pagerPosition;
    private String title;
    private String content;
    private String type;
    /**
     * Bundle key for the page index kept across recreation.
     */
    private final String STATE_POSITION = "STATE_POSITION";
    public final String EXTRA_IMAGE_INDEX = "image_index";
    public final String EXTRA_IMAGE_BEANS = "image_beans";
    public final String EXTRA_TITLE = "title";
    public final String EXTRA_CONTENT = "content";
    public final String EXTRA_TYPE = "type";
    /**
     * True while the top and bottom bars are hidden; it flips on every photo tap, so the first tap
     * hides them.
     */
    private boolean isHide = false;

    /**
     * Values of the type extra that onCreate compares against to pick the overlay.
     */
    public interface ImageViewType {

        final static String NOTICE = "notice";
        final static String CHAT = "chat";
        final static String SHOW = "show";

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_detail_pager);

        Intent intent = getIntent();
        pagerPosition = intent.getIntExtra(EXTRA_IMAGE_INDEX, 0);
        // The list must be non-empty, because index 0 seeds curPicUrl and curPostTime before any
        // page is selected.
        beans = (List<ImageDetailBean>) intent.getSerializableExtra(EXTRA_IMAGE_BEANS);
        title = intent.getStringExtra(EXTRA_TITLE);
        content = intent.getStringExtra(EXTRA_CONTENT);
        type = intent.getStringExtra(EXTRA_TYPE);
        curPicUrl = beans.get(0).getUrl();
        curPostTime = beans.get(0).getPostTime();

        mPager = (HackyViewPager) findViewById(R.id.pager);
        ImagePagerAdapter mAdapter = new ImagePagerAdapter();
        mPager.setAdapter(mAdapter);
        indicator = (TextView) findViewById(R.id.indicator);
        rLayoutTop = (RelativeLayout) findViewById(R.id.rLayout_top);
        rLayoutBottom = (RelativeLayout) findViewById(R.id.rLayout_bottom);
        contentRl = (RelativeLayout) findViewById(R.id.rl_content);
        postTimeRl = (RelativeLayout) findViewById(R.id.rl_postTime);
        titleTv = (TextView) findViewById(R.id.text_title);
        contentTv = (TextView) findViewById(R.id.text_detail);
        postTimeTv = (TextView) findViewById(R.id.text_postTime);


        // For NOTICE, or any type ending in SHOW, the content panel appears when either text is
        // present. A text rejected by isEmptyOrCharNull hides only its own TextView.
        if (type.equals(ImageViewType.NOTICE) || type.endsWith(ImageViewType.SHOW)) {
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
        } else if (type.equals(ImageViewType.CHAT)) {
            // Chat pages show the post time instead, starting with bean 0's and updated as pages
            // change.
            postTimeRl.setVisibility(View.VISIBLE);
            postTimeTv.setText(curPostTime);
        }

        // The indicator takes a 1-based page number and the total, for example 1 and 5 for the
        // first of five images.
        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
        indicator.setText(text);
        // 更新下标
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // arg0 is 0-based, hence the +1; selecting the third of five images shows 3 and 5.
                CharSequence text = getString(R.string.viewpager_indicator, arg0 + 1, mPager.getAdapter().getCount());
                indicator.setText(text);

                //切换图片时指定当前的下载图片
                curPicUrl = beans.get(arg0).getUrl();

                curPostTime = beans.get(arg0).getPostTime();

                if (type.equals(ImageViewType.CHAT)) {
                    postTimeTv.setText(curPostTime);
                }
            }

        });

        // A saved position, if present, overrides the index from the Intent.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        // The page listener is registered before this call, so starting on a non-zero index goes
        // through onPageSelected and moves curPicUrl, curPostTime and the indicator to that page.
        // Index 0 keeps the values seeded from bean 0.
        mPager.setCurrentItem(pagerPosition);

        rlBack = (RelativeLayout) findViewById(R.id.rl_bar_back);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition follows finish so the fade applies to this exit.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        downloadBtn = (ImageView) findViewById(R.id.bar_btn_download);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image is saved from the same local path the pager downloads into, so a page
                // already shown needs no second download.
                final String path = Constants.getThumbnailImageDir() + curPicUrl;
                File imageFile = new File(path);
                try {
                    if (imageFile.exists()) {
                        BitMapUtil.saveBitmap(ChatImagePagerActivity.this, path);
                        CustomToast.showToast(ChatImagePagerActivity.this, "图片已保存，可在相册中wefavo目录查看！", CustomToast.SHOW_TIME);
                    } else {
                        // When the file isn't cached yet, it is downloaded into that path first,
                        // and the save and toast happen in the success callback. A failed download
                        // shows its own toast.
                        AliyunOssClientService.downloadFile(path, "chat/" + curPicUrl, new AbstractGetFileListener() {

                            @Override
                            public void onSuccess(String ossKey, String localFile) {

                                BitMapUtil.saveBitmap(ChatImagePagerActivity.this, path);
                                CustomToast.showToast(ChatImagePagerActivity.this, "图片已保存，可在相册中wefavo目录查看！", CustomToast.SHOW_TIME);


                            }

                            @Override
                            public void onFailure(String ossKey, OSSException e) {
                                CustomToast.showToast(ChatImagePagerActivity.this, "图片下载失败，请稍后再试", CustomToast.SHOW_TIME);
                            }

                            @Override
                            public void onProgress(String ossKey, int byteCount, int totalSize) {

                            }
                        });
                    }

                } catch (Exception e) {
                    // Catches exceptions thrown while saving the cached file or starting the
                    // download.
                    CustomToast.showToast(ChatImagePagerActivity.this, "图片保存失败，请稍后再试！", CustomToast.SHOW_TIME);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the page in view so a recreated activity reopens on it.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    @Override
    public void finish() {
        // Frees bitmaps held in the shared ImageLoader's memory cache on every exit through
        // finish, including the back bar.
        ImageLoader.getInstance().clearMemoryCache();
        super.finish();
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per bean passed in the Intent.
            return beans.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final String mImageUrl = beans.get(position).getUrl();
            View view = getLayoutInflater().inflate(R.layout.image_detail_item, null);
            final PhotoView mImageView = (PhotoView) view.findViewById(R.id.img_photo_view);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);

            // A tap anywhere on the photo toggles both bars; the four animations are loaded again
            // on each tap.
            mImageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    final Animation top_in = AnimationUtils.loadAnimation(ChatImagePagerActivity.this, R.anim.top_in);
                    top_in.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // Back and download become tappable again only once the top bar has
                            // fully slid back in.
                            rlBack.setEnabled(true);
                            downloadBtn.setEnabled(true);

                        }
                    });

                    final Animation top_out = AnimationUtils.loadAnimation(ChatImagePagerActivity.this, R.anim.top_out);
                    top_out.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                            // Back and download are disabled as soon as the top bar starts sliding
                            // out, so they stay untappable while the bars are away.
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

                    final Animation bottom_in = AnimationUtils.loadAnimation(ChatImagePagerActivity.this, R.anim.bottom_in);
                    final Animation bottom_out = AnimationUtils.loadAnimation(ChatImagePagerActivity.this, R.anim.bottom_out);

                    isHide = !isHide;
                    if (isHide) {

                        rLayoutTop.startAnimation(top_out);
                        rLayoutBottom.startAnimation(bottom_out);
                    } else {

                        rLayoutTop.startAnimation(top_in);
                        rLayoutBottom.startAnimation(bottom_in);
                    }
                }
            });
            // Pages and the download button share this cache path, the thumbnail directory plus
            // the bean's url. An existing file is shown directly, with no download.
            final String path = Constants.getThumbnailImageDir() + mImageUrl;
            File f = new File(path);
            if (f.exists()) {
                ImageLoader.getInstance().displayImage("file://" + path, mImageView);
            } else {
                // The spinner shows only while downloading, and both callbacks hide it. A failed
                // download leaves the failure drawable in place of the photo.
                progressBar.setVisibility(View.VISIBLE);
                AliyunOssClientService.downloadFile(path, "chat/" + mImageUrl, new AbstractGetFileListener() {

                    @Override
                    public void onSuccess(String ossKey, String localFile) {
                        progressBar.setVisibility(View.GONE);
                        ImageLoader.getInstance().displayImage("file://" + path, mImageView);
                    }

                    @Override
                    public void onFailure(String ossKey, OSSException e) {
                        progressBar.setVisibility(View.GONE);
                        mImageView.setImageResource(R.drawable.picture_failure);
                    }

                    @Override
                    public void onProgress(String ossKey, int byteCount, int totalSize) {
                    }
                });
            }
            // The view is added to the container and returned as the page key that
            // isViewFromObject and destroyItem receive.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view when the pager drops that page.
            container.removeView((View) object);
        }

    }

}
