/*
 * Builds the main three-tab content screen. A ViewPager gets its pages from an inner adapter that
 * holds notice, coursework and share list fragments, and a tab strip drives the pager. An action
 * bar sits on top: its left button opens notifications and carries a remind badge, and its right
 * button either opens the share editor or shows a popup of add actions. onCreateView wires these
 * parts in a fixed order and publishes the fragment through a static instance for other code.
 * Selecting a page hides that tab's unread mark, clears the image loader's memory cache and asks a
 * handler for a garbage collection that runs at most once per five minutes.
 */
package com.velvivo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.BabyshowAddActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.NoticeAddActivity;
import com.velvivo.activity.NotificationsActivity;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.fragment.show.CookbookListFragment;
import com.velvivo.fragment.show.NoticeListFragment;
import com.velvivo.fragment.show.ShowListFragment;
import com.velvivo.fragment.show.WorkListFragment;
import com.velvivo.service.RemindChangeListener;
import com.velvivo.service.RemindCountService;
import com.velvivo.util.DensityUtil;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShowTopFragment extends Fragment{
	/**
	 * Set in onCreateView and cleared in onDestroy, so getInstance returns null before the view is
	 * first created and after the fragment is destroyed.
	 */
	private static ShowTopFragment instance;
	
	/**
	 * Static, so the five-minute throttle is shared by every instance and starts counting from
	 * class load, not from fragment creation.
	 */
	private static long last_gc = new Date().getTime();
	
	private View baseView;
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	private Context context;
	private ActionBarView actionBarView;
	private RemindChangeListener listener;
	private View popView;
	private RelativeLayout addNotice;
	private RelativeLayout addShow;
	private RelativeLayout addWork;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// context must be assigned before initTitleView, because displayAddBtn reads preferences
		// through it. popView must be inflated before initTitleView too, because initPopView may
		// look up the popup's rows in it.
		context = getActivity();
		instance = this;
		baseView = inflater.inflate(R.layout.show_top_fragment, null);
		popView = inflater.inflate(R.layout.fragment_babyshow_pop, null);
		initTitleView();
		initPager();
		addRemindCountListener();
		return baseView;
	}
	

	/**
	 * 初始化pop相关view
	 */
	private void initPopView() {
		actionBarView.setRightIcon(R.drawable.add_btn);
		addNotice = (RelativeLayout)popView.findViewById(R.id.add_notice);
		addShow = (RelativeLayout)popView.findViewById(R.id.add_babyshows);
		addWork = (RelativeLayout)popView.findViewById(R.id.add_work);
		
		// 130 dp is converted to pixels so the popup keeps the same physical width on every screen
		// density.
		final int popWidth = DensityUtil.dip2px(context, 130);
		final PopupWindow pop = new PopupWindow(popView, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT, false); 
		// Giving the popup a background together with outside-touchable lets a touch outside the
		// popup dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// Replaces any right-button listener set earlier, so the button toggles the popup: a tap
		// while it shows closes it, and a tap while it is hidden opens it.
		actionBarView.setRightOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
					// The x offset is screen width minus popup width minus 10 px, measured from
					// the action bar's left edge. For example, a 1080 px screen at density 3 gives
					// 1080 − 390 − 10 = 680.
					pop.showAsDropDown(actionBarView, display.getWidth()-popWidth - 10, 0);
				}
			}});
		
		addNotice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends no type extra. In this file startAddNoticeActivity is only ever called
				// with false.
				startAddNoticeActivity(false);
				pop.dismiss();
			}
		});
		
		addShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startAddShowActivity(false);
				pop.dismiss();
			}
		});
		
		addWork.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true adds type 1 to the intent, so the same editor used for shares opens
				// in coursework mode.
				startAddShowActivity(true);
				pop.dismiss();
			}
		});
	}

	private void initPager() {
		// The pages are added through the activity's fragment manager, not a child manager of this
		// fragment.
		FragmentPagerAdapter adapter = new ShowTopAdapter(getActivity().getSupportFragmentManager());
		pager = (ViewPager)baseView.findViewById(R.id.show_top_pager);
        pager.setAdapter(adapter);
        
        tabs = (PagerSlidingTabStrip)baseView.findViewById(R.id.pager_indicator);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				MainActivity.getInstance().hideInput();//输入法
				// The unread mark is hidden on selection. showUnreadMark relies on this and never
				// marks the tab that is currently selected.
				tabs.hideIcon(pos);
				// Only a request. The handler decides whether enough time has passed to actually
				// collect.
				handler.sendEmptyMessage(1010);//触发垃圾回收
				ImageLoader.getInstance().clearMemoryCache();//清除内存缓存
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}});
        // Starts on position 0, the notice tab.
        pager.setCurrentItem(0);
        tabs.setIndicatorColor(getResources().getColor(R.color.green_text));
        tabs.setIndicatorHeight(10);
        tabs.setUnderlineColor(getResources().getColor(R.color.title_text));
		tabs.setDividerColor(getResources().getColor(
				R.color.gray));
        
	}
	
	/**
	 * Reads the tab strip, so it throws if called before onCreateView has run initPager.
	 */
	public int getCurrentPage() {
		return tabs.getCurrentPosition();
	}

	private void initTitleView() {
		actionBarView = (ActionBarView) baseView.findViewById(R.id.action_bar);
		// The left button opens notifications; its badge starts from RemindCountService's current
		// count and then follows the listener.
		actionBarView.setLeftIcon(R.drawable.remind);
		actionBarView.setTitleText(R.string.babyshow_main_frame_text);
		actionBarView.setLineVisibility(View.INVISIBLE);
		actionBarView.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, NotificationsActivity.class);
				startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		displayAddBtn();
		actionBarView.setLeftNumber(RemindCountService.getCount());
	}

	public void destroyAllFragment(){
		pager.destroyDrawingCache();
	}
	
	class ShowTopAdapter extends FragmentPagerAdapter   
    {  
		/**
		 * List order sets page positions: 0 is notices, 1 is coursework and 2 is shares, so
		 * getCount returns 3.
		 */
		List<Map<String, Object>> menu = new ArrayList<Map<String, Object>>();
		
		WorkListFragment workListFragment = new WorkListFragment();
		NoticeListFragment noticeListFragment = new NoticeListFragment();
		CookbookListFragment cookbookListFragment = new CookbookListFragment();
		ShowListFragment showListFragment = new ShowListFragment();
        public ShowTopAdapter(FragmentManager fm) {  
            super(fm);
            Map<String, Object> noticeMenu = new LinkedHashMap<String, Object>();
            noticeMenu.put("title", "通知");
            noticeMenu.put("content", noticeListFragment);
            menu.add(noticeMenu);
            
            Map<String, Object> worksMenu = new LinkedHashMap<String, Object>();
            worksMenu.put("title", "课业");
            worksMenu.put("content", workListFragment);
            menu.add(worksMenu);
            
            Map<String, Object> showMenu = new LinkedHashMap<String, Object>();
            showMenu.put("title", "分享");
            showMenu.put("content", showListFragment);
            menu.add(showMenu);
            
        }
        /**
         * The empty body skips the base adapter's detach step, so a page scrolled out of range
         * stays attached rather than being torn down.
         */
        @Override  
        public void destroyItem(ViewGroup container, int position,  
                Object object) {  
        }  
          
        @Override  
        public Fragment getItem(int i) {
        	// Returns the same fragment instance for a position every time. The cast assumes each
        	// map's "content" entry holds a Fragment.
        	return (Fragment) menu.get(i).get("content");  
        }  
          
        @Override  
        public CharSequence getPageTitle(int position) {  
        	return (CharSequence)menu.get(position).get("title");   
        }  
          
        @Override  
        public int getCount() {  
        	return menu.size();  
        }  
    } 
	
	
	/**
	 * 没有管理的圈子时右侧按钮直接写分享，否则显示新增pop
	 */
	public void displayAddBtn() {
		// Reads the ids of the groups the user manages. An empty or "null" string means the user
		// manages none.
		String managerGroupIds = PreferencesUtil.getString(context, PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
		if (StringUtil.isEmptyOrCharNull(managerGroupIds)) {
			actionBarView.setRightIcon(R.drawable.show_top_edit);
			actionBarView.setRightOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startAddShowActivity(false);
				}
			});
		}else {
			// Each call builds a new PopupWindow and rebinds the right button to it.
			initPopView();
		}
	}
	
	/**
	 * 写分享
	 */
	private void startAddShowActivity(boolean isWork) {
		GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
		// Counts the groups the current user belongs to. With none, the editor is not opened and a
		// toast asks the user to join a group first.
		List<Groups> groups = groupsDao.queryBuilder().where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).list();
		if (groups != null && groups.size() > 0) {
			Intent intent = new Intent(context, BabyshowAddActivity.class);
			if (isWork) {
				intent.putExtra("type", 1);
			}
			startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
		}else {
			CustomToast.showToast(context, "您尚未加入任何圈子，请加入圈子后再试", CustomToast.SHOW_TIME);
		}
	}
	/**
	 * 写发通知
	 */
	private void startAddNoticeActivity(boolean isCookBook) {
		GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
		List<Groups> groups = groupsDao.queryBuilder().where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).list();
		if (groups != null && groups.size() > 0) {
			Intent intent = new Intent(context, NoticeAddActivity.class);
			if (isCookBook) {
				// Adds type 3 when isCookBook is true; otherwise the notice editor opens with no
				// type extra.
				intent.putExtra("type", 3);
			}
			startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
		}else {
			CustomToast.showToast(context, "您尚未加入任何圈子，请加入圈子后再试", CustomToast.SHOW_TIME);
		}
	}
	public static ShowTopFragment getInstance() {
		return instance;
	}
	
	
	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
	/**
	 * 根据下标，设置该页显示未读
	 * @param i
	 */
	public void showUnreadMark(int i) {
		// Skips the selected tab, so a page the user is already viewing never gets an unread icon.
		if (tabs.getCurrentPosition()!=i) {
			tabs.showIcon(i);
		}
	}
	
	//滚动到指定页
	public void setCurrentItem(int i) {
		tabs.scrollToChild(i);
	}
	
	/**
	 * 提醒数目改变监听
	 */
	private void addRemindCountListener() {
		// Each callback checks actionBarView for null and adjusts the left badge: it adds the
		// count, subtracts it, or resets it to 0.
		listener = new RemindChangeListener() {
			@Override
			public void increase(int count) {
				if (actionBarView != null) {
					actionBarView.setLeftAddNumber(count);
				}
			}

			@Override
			public void clear() {
				if (actionBarView != null) {
					actionBarView.setLeftNumber(0);
				}
				
			}

			@Override
			public void decrease(int count) {
				if (actionBarView != null) {
					actionBarView.setLeftSubtractNumber(count);
				}
			}
			
		};
		// Registered on every onCreateView call.
		RemindCountService.registeListener(listener);
	}
	public ViewPager getPager() {
		return pager;
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1010:
				long current_gc = new Date().getTime();
				// 5 × 60 × 1000 = 300000 ms. If the last collection ran at t and a page is
				// selected at t + 200000, nothing happens; at t + 300001, System.gc runs and
				// last_gc moves forward.
				if ((current_gc - last_gc) > 5 * 60 * 1000) {
					last_gc = current_gc;
					System.gc();
				}
				break;
			}
		};
	};
}
