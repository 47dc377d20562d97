/*
 * Shows the first-run guide pages in a pager, then moves on to the main screen or the login
 * screen. Each page is a full-size layout whose background comes from GuideUtil's resource map,
 * and only the last page carries a button. Reaching the last page arms a 10 s redirect on a Timer.
 * Both the button and the timer check the saved account and password: if both are non-empty, the
 * app sets the current user and opens the main screen, otherwise it opens login. onCreate stores
 * true under the start_guid preference key.
 */
package com.velvivo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.util.DensityUtil;
import com.velvivo.util.GuideUtil;
import com.velvivo.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends BaseActivity {

    private ViewPager viewPager;
    private List<View> pagerViews;
    SparseArray<Integer> guideResource;
    /**
     * One Timer for this screen. It is cancelled on the button tap and in onDestroy, so a pending
     * redirect cannot fire after either.
     */
    private Timer timer=new Timer();
    private TimerTask redirectTask;

    @Override
    protected void onDestroy() {
        // Cancels any scheduled redirect so it does not open another screen after this one is
        // gone.
        timer.cancel();
        timer.purge();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        PreferencesUtil.putBoolean(getApplicationContext(), "start_guid", true);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        initView();
    }

    private void initView() {
        guideResource = GuideUtil.getInstance().getGuidPictureResource();
        pagerViews = new ArrayList<View>();
        // Background resources are read by key i + 1, so the map is expected to hold keys 1 to
        // size: three entries use keys 1, 2 and 3 for pages 0, 1 and 2.
        for (int i = 0; i < guideResource.size(); i++) {
            RelativeLayout rl = new RelativeLayout(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            rl.setLayoutParams(lp);
            rl.setBackgroundResource(guideResource.get(i + 1));
            // Only the last page gets the button: 60x40 dp, at the top right, with 20 dp margins
            // on top and right.
            if (i == guideResource.size() - 1) {
                TextView skip = new TextView(getApplicationContext());
                skip.setText("进入");
                skip.setTextColor(getResources().getColor(R.color.whites));
                skip.setTextSize(18);
                skip.setBackgroundResource(R.drawable.white_frame_bg);
                skip.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(
                        DensityUtil.dip2px(getApplicationContext(), 60),
                        DensityUtil.dip2px(getApplicationContext(), 40));
                slp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                slp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                slp.rightMargin = DensityUtil.dip2px(getApplicationContext(), 20);
                slp.topMargin = DensityUtil.dip2px(getApplicationContext(), 20);
                skip.setLayoutParams(slp);
                skip.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The timer is stopped before redirecting, so the scheduled task cannot
                        // start a second redirect.
                        timer.cancel();
                        timer.purge();
                        String username = PreferencesUtil.getString(getApplicationContext(), "userAccount", "share_current_login_user_info");
                        String password = PreferencesUtil.getString(getApplicationContext(), "password", "share_current_login_user_info");
                        // The credentials are read from the share_current_login_user_info
                        // preference file. Both must be non-null and non-empty to skip login.
                        if (username != null && !username.equals("") && password != null && !password.equals("")) {
                            VelvivoApp.getInstance().setCurrentUser(username);
                            redirectMain();
                        } else {
                            redirect();
                        }
                    }
                });
                rl.addView(skip);
            }
            pagerViews.add(rl);

        }

        initPageview();
    }

    private void initPageview() {
        viewPager.setAdapter(new GuidePageAdapter());
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each arrival on the last page replaces any pending redirect with one 10000 ms
                // (10 s) later on the Timer's own thread.
                if (position == pagerViews.size() - 1) {
                    if (redirectTask != null) {
                        redirectTask.cancel();
                    }
                    redirectTask = new TimerTask() {
                        @Override
                        public void run() {
                            String username = PreferencesUtil.getString(getApplicationContext(), "userAccount", "share_current_login_user_info");
                            String password = PreferencesUtil.getString(getApplicationContext(), "password", "share_current_login_user_info");
                            if (username != null && !username.equals("") && password != null && !password.equals("")) {
                                VelvivoApp.getInstance().setCurrentUser(username);
                                redirectMain();
                            } else {
                                redirect();
                            }
                        }
                    };
                    timer.schedule(redirectTask, 10000);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
    }

    private void redirectMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // The main screen is started with isAutoLogin set to true; this screen then finishes so
        // back does not return to the guide.
        intent.putExtra("isAutoLogin", true);
        startActivity(intent);
        finish();
    }

    protected void redirect() {

        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The page views are built once in initView and kept in pagerViews. instantiateItem adds the
     * stored view and returns it as the page key, isViewFromObject compares by identity, and
     * destroyItem only detaches the view, so the same view is reused when the page comes back.
     */
    class GuidePageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pagerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pagerViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pagerViews.get(position));
            return pagerViews.get(position);
        }
    }
}
