/*
 * Shows the current user's groups and their contacts in an expandable list so that a reminder
 * recipient can be picked, and returns the choice to the calling activity. onCreate sets up the
 * title bar and builds the list. It then fetches groups from the server, but only when no group
 * rows for the current user are stored locally. The list is built only when the user has family
 * groups or manager group ids. Otherwise a toast is shown and finish() is called. Confirm returns
 * the adapter's selected groups, and tapping a child row returns that single contact's phone and
 * name instead.
 */
package com.velvivo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.RemindSelectGroupContactsViewAdapter;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.GroupContactsView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通讯录分组显示联系人：指定提醒人时使用
 * 
 */
public class RemindSelectLocalContactsActivity extends BaseActivity{

	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.select_contacts_group);
	        initTitle();
	        initView();
	        checkLocalData();
	    }
	  
	 private ActionBarView  titleBar;
	    
	    private void initTitle(){
	    	titleBar = (ActionBarView)findViewById(R.id.title_bar);
	    	// Back sets no result, so the caller receives Android's default RESULT_CANCELED and no
	    	// data.
	    	titleBar.setLeft(R.drawable.back, R.string.remind_setting);
	    	titleBar.setTitleText("选择联系人");
	    	titleBar.setLeftOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
	     			overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
				}
			});
	    	
	    	titleBar.setRightText(R.string.confirm);
	    	titleBar.setRightOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					// The caller passes its current selection in as "selected_groups", but the
					// result comes back under the different key "select_groups".
					i.putExtra("select_groups", adapter.getSelectedGroups());
					RemindSelectLocalContactsActivity.this.setResult(RESULT_OK, i);
	     			finish();
				}
			});
	    }
	    
	   private DaoSession daoSession;
	   private GroupsDao groupsDao;       //群组表
	    private void checkLocalData(){
	    	daoSession = VelvivoApp.getInstance().getDaoSession();
	    	groupsDao = daoSession.getGroupsDao();
			QueryBuilder<Groups> qb = groupsDao.queryBuilder();
			// Only rows whose MemberOf matches the current user count, so groups stored for
			// another account do not stop the fetch.
			qb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
			List<Groups> groups = qb.list();
			// The fetch runs only when the user has no groups stored. This method does not refresh
			// the adapter itself, while notifyDataChange reloads it.
			if(groups.size() == 0){
				initGroupContacts();
			}
		}
	    
	    private void initGroupContacts(){
	    	 RestClient.get("contacts/groups", new JsonHttpResponseHandler(){
	         	@Override
	         	public void onSuccess(int statusCode, Header[] headers,
	         			JSONArray response) {
	         		// Only a 200 reply is parsed. Other codes are dropped silently, failures other than 404
	         		// show a message, and the screen keeps whatever is stored locally.
	         		switch(statusCode){
	         		case 200:
	         			ResponseJsonParseUtil.parseGroupContacts(response);
	         			break;
	         		default:
	         			break;
	         		}
	         	}
	         	
	         	@Override
	         	public void onFailure(int statusCode, Header[] headers,
	         			Throwable throwable, JSONObject errorResponse) {
	         		if(statusCode != 404){
	         			CustomToast.showToast(getApplicationContext(),"获取联系人失败，请稍后重试");
	         		}
	         	}
	         });
	    }
	   
	    private GroupContactsView groupContactsView;
	    private RemindSelectGroupContactsViewAdapter adapter;
	    private void initView(){
	    	
	    	//无家族群且无管理班级的，则不能指定提醒
	    	List<String> groupIds = getGroups();
	    	// Family groups and manager group ids are the only sources of selectable groups, so an
	    	// empty result closes the screen before the list is set up.
	    	if(null == groupIds || groupIds.size()  == 0){
	    		CustomToast.showToast(getApplicationContext(),"暂时没有可以选择的提醒人");
	    		finish();
	    		return;
	    	}
	    	
	    	groupContactsView = (GroupContactsView) findViewById(R.id.select_group_contacts_view);
	    	    // With attachToRoot false the list supplies only layout params, and setHeaderView
	    	    // attaches the header.
	    	    View headerView = LayoutInflater.from(this.getApplicationContext())
				.inflate(R.layout.remind_contacts_group_list_head_view, groupContactsView, false);
	    	    groupContactsView.setHeaderView(headerView);
	    	    
	    	// Passing null removes the default expand and collapse arrow from group rows.
	    	groupContactsView.setGroupIndicator(null);
	    	adapter = new RemindSelectGroupContactsViewAdapter(this.getApplicationContext(),groupContactsView);
	    	// This is null when the caller sent no "selected_groups" extra, and it is handed to
	    	// the adapter as is.
	    	HashMap<String, Groups> selectedGroups = (HashMap<String, Groups>) getIntent().getSerializableExtra("selected_groups");
	    	
	    	adapter.setSelectedGroups(selectedGroups);
	    	groupContactsView.setAdapter(adapter);
	    	groupContactsView.setOnChildClickListener(new GroupItemClickHandler());
	    	// The first group starts expanded.
	    	groupContactsView.expandGroup(0);
	    }
	    
	    /**
	     * Returns group ids as strings: family groups (GroupType "F") of the current user,
	     * followed by the comma-separated manager ids from preferences. For example, family group
	     * 5 and the stored value "12,34" give ["5","12","34"]. Duplicates are kept.
	     */
	    private List<String> getGroups(){
	    	List<String> groups = new ArrayList<String>();
	    	QueryBuilder<Groups> gqb = VelvivoApp.getInstance().getDaoSession().getGroupsDao().queryBuilder();
			gqb.where(GroupsDao.Properties.GroupType.eq("F"), GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
			List<Groups> familyGroups = gqb.list();
			if(null != familyGroups && familyGroups.size() > 0){
				for(Groups g : familyGroups){
					groups.add(String.valueOf(g.getId()));
				}
			}
	    	
			String managerGroupIds = PreferencesUtil.getString(this.getApplicationContext(), PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
			// The preference value is split only when StringUtil does not report it as empty.
			if(!StringUtil.isEmptyOrCharNull(managerGroupIds)){
				List<String> clazzes = Arrays.asList(managerGroupIds.split(","));
				// Arrays.asList is a fixed-size view, but addAll copies its elements into the
				// growable list.
				groups.addAll(clazzes);
			}
			return groups;
	    }
	    
	    /**
	     * The adapter reloads its data first, then the list redraws. notifyDataSetChanged must be
	     * called on the UI thread.
	     */
	    public void notifyDataChange(){
	    	adapter.updateData();
	    	adapter.notifyDataSetChanged();
	    }
	    
	//点击单个联系人后,跳转到 指定提醒 界面
	class GroupItemClickHandler implements ExpandableListView.OnChildClickListener{

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// The child row is a Contacts entry. Its phone and relation label go back as "phone"
			// and "name".
			Contacts contact = (Contacts) adapter.getChild(groupPosition, childPosition);
			Intent i = new Intent();
			i.putExtra("phone", contact.getPhoneNumber());
			i.putExtra("name", contact.getRelationShow());
			setResult(RESULT_OK, i);
			finish();
			overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			// Returning true marks the click as handled.
			return true;
		}
	}
	
}
