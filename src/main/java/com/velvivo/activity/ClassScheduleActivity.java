/*
 * Shows one week of class schedule as seven day pages in a swipeable pager with a tab strip,
 * either for the current user or, when a studentId extra is given, for that student. initData asks
 * the REST service for the week that contains a date, hands a JSON-array reply to
 * ResponseJsonParseUtil.parseCourse, and then, in each response callback, calls initView. initView
 * points the seven DayScheduleFragment pages at the days of that week and rebuilds the pager.
 * Picking a date in the calendar dialog, or over-scrolling past the first or last page, calls
 * initData again for another week.
 */
package com.velvivo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.velvivo.R;
import com.velvivo.fragment.calendar.CalendardroidFragment;
import com.velvivo.fragment.calendar.CalendardroidListener;
import com.velvivo.fragment.schedule.DayScheduleFragment;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.view.ClassScheduleBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.OverScrollViewPager;
import com.velvivo.view.SchedulePagerSlidingTabStrip;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClassScheduleActivity extends FragmentActivity {
	private static final String tag = "ClassScheduleActivity";
	private ClassScheduleBarView bar;
	
	private TextView month;
	/**
	 * Day pages keyed by page index 0 to 6. They are created on the first initView and reused for
	 * every later week, and the adapter's getItem reads them from here.
	 */
	private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
	/**
	 * Day-of-month tab labels keyed by page index. Their count is the adapter's page count, so
	 * initView fills them before setting the adapter.
	 */
	private Map<Integer, String> titles = new HashMap<Integer, String>();

	private SchedulePagerSlidingTabStrip slidePager;
	/**
	 * 0 selects the user's own schedule. Any other value is appended to the request path and
	 * passed to each day page.
	 */
	private long studentId;

	private ProgressDialogUtil dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_schedule);
		studentId = getIntent().getLongExtra("studentId", 0);
		dialog = new ProgressDialogUtil(this);
		// The month view must be found before initData runs, because initData writes the month
		// label.
		month = (TextView)findViewById(R.id.month);
		initTitle();
		Date d = new Date();
		initData(d);
	}

	private void initTitle(){
		bar = (ClassScheduleBarView)findViewById(R.id.title_bar);
		bar.setLeft(R.drawable.back, R.string.back);
		bar.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClassScheduleActivity.this.finish();
				ClassScheduleActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
				
			}
		});
		bar.setTitleCenterOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CalendardroidFragment calendarDialog = new CalendardroidFragment();
				calendarDialog.show(getSupportFragmentManager(), "日期");
				// On a pick, the dialog closes, the title shows the picked day and the whole week
				// around that date is reloaded.
				calendarDialog.setCaldroidListener(new CalendardroidListener() {
					@Override
					public void onSelectDate(Date date, View view) {
						calendarDialog.dismiss();
						bar.setCenterText(DateUtils.format("M月d日", date));
						initData(date);
					}
				});
				
			}
		});
		bar.setCenterText(DateUtils.format("M月d日", new Date()));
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
	 * Shows a progress dialog and works out the week range of the date as [start, end]. It
	 * requests that range as yyyy-MM-dd beginDate and endDate. Each response callback stops the
	 * dialog and calls initView, on failure as well as on success.
	 */
	private void initData(final Date date){
		dialog.startProgressDialog("正在更新...");
		final Date[] range = DateUtils.getWeekInYearTimeRange(date);
		// The label comes from the week's first day, so a week that spans two months shows the
		// earlier month.
		month.setText(DateUtils.format("M月", range[0]));
		String url = null;
		if(studentId == 0){
			url = "lesson";// 我的课表
		}else{
			url = "lesson/" + studentId;// 宝贝的课表
		}
		RequestParams p = new RequestParams();
		p.put("beginDate", DateUtils.format("yyyy-MM-dd", range[0]));
		p.put("endDate", DateUtils.format("yyyy-MM-dd", range[1]));
		try {
			RestClient.get(url, p, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONArray response) {
					Log.d(tag, "************get class schedule success with jsonarray**********");
					// Only a JSON-array reply is parsed into courses. An object reply or a failure
					// skips parsing but still rebuilds the pages.
					ResponseJsonParseUtil.parseCourse(response, range[0], range[1]);
					initView(date);
					dialog.stopProgressDialog();
				};
				
				@Override
				public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
					initView(date);
					dialog.stopProgressDialog();
				}

				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse) {
					initView(date);
					dialog.stopProgressDialog();
				}

				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
					// A 404 goes to the handler's default behaviour and a 500 shows a "try again
					// later" toast. Other codes show nothing. All of them then rebuild the view.
					switch (statusCode) {
					case 404:
						super.onFailure(statusCode, headers, responseString, throwable);
						break;
					case 500:
						CustomToast.showToast(getApplicationContext(),"更新数据失败，请稍后再试");
						break;
					default:
						break;
					}
					initView(date);
					dialog.stopProgressDialog();
				}

				
			});
		} catch (Exception e) {
			Log.d(tag, "************get class schedule success**********"+e.getCause());
			e.printStackTrace();
		}
	}
	
	
	private void initView(Date date){
		try {
			titles.clear();
			// The seven fragments are built once. Later weeks only retarget the same instances
			// through setDateAndStudentId.
			if(fragments.isEmpty()){
				fragments.put(0, new DayScheduleFragment());
				fragments.put(1, new DayScheduleFragment());
				fragments.put(2, new DayScheduleFragment());
				fragments.put(3, new DayScheduleFragment());
				fragments.put(4, new DayScheduleFragment());
				fragments.put(5, new DayScheduleFragment());
				fragments.put(6, new DayScheduleFragment());
			}
			
			final Date[] range = DateUtils.getWeekInYearTimeRange(date);
			Calendar t = Calendar.getInstance();
			t.setTime(range[0]);
			
			// Page i gets the date start plus i days. For example, a week starting on the 3rd
			// gives pages dated the 3rd through the 9th.
			for (int i = 0; i < 7; i++) {
				((DayScheduleFragment)fragments.get(i)).setDateAndStudentId(t.getTime(), studentId);
				t.add(Calendar.DAY_OF_YEAR, 1);
			}
			
			Log.d(tag, "start week:"+DateUtils.format(null, range[0])+"    end week:"+DateUtils.format(null, range[1]));
			final Date start = range[0];// 起始日期
			// 设置标签默认选择周几－1
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			calendar.setTime(date);
			// DAY_OF_WEEK is 2 for Monday to 7 for Saturday and 1 for Sunday, so this gives pages 0
			// to 5 for Monday to Saturday and page 6 for Sunday.
			int dayInWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			calendar.setTime(start);
			// Tab titles are the day-of-month numbers of the same seven dates, for example "3" to
			// "9".
			for(int i = 0;i<7;i++){
				int day = DateUtils.getDay(calendar.getTime());
				titles.put(i, String.valueOf(day));
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			
			slidePager = (SchedulePagerSlidingTabStrip)findViewById(R.id.pager_indicator);
			final OverScrollViewPager pager = (OverScrollViewPager)findViewById(R.id.pager);
			// A new adapter is set on each call so the pager picks up the new titles and page
			// dates.
			pager.setAdapter(new TabAdapter(getSupportFragmentManager()));
			// The pager keeps the week bounds so it can hand them back to the over-scroll
			// callbacks below.
			pager.setWeekStart(range[0]);
			pager.setWeekEnd(range[1]);
			pager.setOnScrollToNextWeekListener(new OverScrollViewPager.OnScrollToNextWeek() {
						@Override
						public void onScrollToNext(Date lastWeekEndDate) {
							Calendar c = Calendar.getInstance(Locale.CHINA);
							c.setTime(lastWeekEndDate);
							c.add(Calendar.DAY_OF_YEAR, 1);
							Log.d(tag, "onScrollToNext start date:" + DateUtils.format(null, c.getTime()));
							initData(c.getTime());
							bar.setCenterText(DateUtils.format("M月d日", c.getTime()));

						}
						@Override
						public void onScrollToPrev(Date lastWeekStartDate) {
							Calendar c = Calendar.getInstance(Locale.CHINA);
							c.setTime(lastWeekStartDate);
							c.add(Calendar.DAY_OF_YEAR, -1);
							Log.d(tag, "onScrollToPrev start date:" + DateUtils.format(null, c.getTime()));
							initData(c.getTime());
							c.add(Calendar.DAY_OF_YEAR, -6);
							bar.setCenterText(DateUtils.format("M月d日", c.getTime()));
						}
					});
			slidePager.setViewPager(pager);
			slidePager.setIndicatorColor(getResources().getColor(R.color.green_text));
			slidePager.setIndicatorHeight(10);
			slidePager.setUnderlineColor(getResources().getColor(
					R.color.transparent));
			slidePager.setDividerColor(getResources().getColor(
					R.color.transparent));
			slidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int i) {
					Calendar c = Calendar.getInstance();
					c.setTime(range[0]);
					c.add(Calendar.DAY_OF_YEAR, i);
					bar.setCenterText(DateUtils.format("M月d日",c.getTime()));
				}
				
				@Override
				public void onPageScrolled(int i, float v, int i1) {
					
					
				}
				
				@Override
				public void onPageScrollStateChanged(int i) {
					
				}
			});
			pager.setCurrentItem(dayInWeek);
		} catch (Exception e) {
			
			e.printStackTrace();
			AVAnalytics.onError(getApplicationContext(), e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
		this.overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
	}

	/**
	 * Serves the shared fragments and titles maps by page index, so it has 7 pages once initView
	 * has filled titles.
	 */
	class TabAdapter extends FragmentPagerAdapter {

		public TabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public int getCount() {
			return titles.size();
		}

	}
}
