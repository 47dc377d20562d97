/*
 * Searches the current user's locally stored contacts by name as text is typed, and opens the
 * chosen contact's profile. filledData loads every Contacts row for the current user into
 * sourceDataList once, at creation. Each row becomes a SortModel carrying a display name, the
 * first pinyin letter or "#", a signature, a picture and ids. Each text change runs filterData
 * over that list and pushes the matches to the adapter. terminal hides the soft keyboard before
 * finishing with a slide animation, and the back button, back key and profile opening all go
 * through it.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.SearchContactsAdapter;
import com.velvivo.bean.SortModel;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.ContactsDao;
import com.velvivo.dao.DaoSession;
import com.velvivo.util.CharacterParser;
import com.velvivo.view.ActionBarView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchLocalContactsActivity extends SwipeBackFragmentActivity {

	private ListView sortListView;
	private EditText mClearEditText;
	
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	
	/**
	 * Holds the full unfiltered contact list. filterData reads it but never changes it.
	 */
	private List<SortModel> sourceDataList = new ArrayList<SortModel>();

	/**
	 * 搜索结果列表的适配器
	 */
	
	private SearchContactsAdapter adapter;
	
	private ActionBarView titleBarView;
	private Context context;
	
	private DaoSession daoSession;
	private ContactsDao contactsDao;//联系人本地表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_local_contacts);
		titleBarView = (ActionBarView) findViewById(R.id.title_bar);
		// initView must run first: it sets daoSession, which filledData needs, and mClearEditText,
		// which terminal uses.
		initView();
		initTitleView();
		filledData();
	}
	
	private void initTitleView(){
		titleBarView.setTitleText(R.string.search_local_contact);
		titleBarView.setLeft(R.drawable.back, R.string.chat_main_frame_text);
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				terminal();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity. terminal then hides the keyboard and sets the
		// exit animation.
		super.onBackPressed();
		terminal();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with AVAnalytics.onPause so the analytics library can record time spent on this
		// screen.
		AVAnalytics.onResume(this); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}
	
	private void toggleInputMethod(){
		// The task runs on the Timer's own thread after 300 ms, then cancels the timer so that
		// thread ends after one run. toggleSoftInput hides the keyboard if it is already showing.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		} ,300);

	}
	
	private void hideInputMethod(){
		mClearEditText.clearFocus();
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding is attempted only when the input method reports itself active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
		}
	}
	
	private void terminal(){
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private void initView() {
		characterParser = CharacterParser.getInstance();
		daoSession = VelvivoApp.getInstance().getDaoSession();
		mClearEditText = (EditText) findViewById(R.id.filter_search_edit);
		adapter = new SearchContactsAdapter(context);
		mClearEditText.setFocusable(true);
		mClearEditText.setFocusableInTouchMode(true);
		sortListView = (ListView) findViewById(R.id.search_result_list);
		sortListView.setAdapter(adapter);
		
		// Touching the results hides the keyboard. Returning false lets the list still scroll and
		// take clicks.
		sortListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideInputMethod();
				return false;
			}
		});
		
		rightView = findViewById(R.id.search_group_right_layout);
		
		// Returning true consumes every touch on this panel so it does not reach the views behind
		// it.
		rightView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				rightView.setAnimation(AnimationUtils.loadAnimation(context,R.anim.right_group_out));
				rightView.setVisibility(View.GONE);
				Intent i = new Intent(context,UserInfoActivity.class);
				// The account id is 0 when the contact had no unique id (see filledData).
				i.putExtra("userid", ((SortModel)adapter.getItem(position)).getAccountId());
				startActivity(i);
				// This search screen closes right after the profile opens, so going back from the
				// profile skips it.
				terminal();
			}
		});
		
		mClearEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs on every change, deletions included.
				filterData(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mClearEditText.requestFocus();
		mClearEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		toggleInputMethod();
	}
	
	private void filterData(String filterStr){
		List<SortModel> filterdataList = new ArrayList<SortModel>();
		// When the text is empty the adapter is not updated, so the last results stay on screen.
		if(!TextUtils.isEmpty(filterStr)){
			filterdataList.clear();
			for(SortModel sortModel : sourceDataList){
				String name = sortModel.getName();
				// A contact matches if the typed text appears anywhere in its name or begins its
				// pinyin. For example, "zh" matches a name whose pinyin starts with "zh".
				if(name.indexOf(filterStr.toString())!=-1 || characterParser.getSelling(name).startsWith(filterStr.toString())){
					filterdataList.add(sortModel);
				}
			}
			adapter.updateListView(filterdataList);
		}
		
	}
	
	@SuppressLint("DefaultLocale") 
	private List<SortModel> filledData() {
		// Clearing first keeps a repeated call from duplicating entries.
		sourceDataList.clear();
		contactsDao = daoSession.getContactsDao();
		 QueryBuilder<Contacts> qb = contactsDao.queryBuilder();
		 qb.where(ContactsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
		 List<Contacts> datas = qb.list();
		 for(int i=0;i<datas.size();i++) {
			SortModel sortModel = new SortModel();
			// The user's own row, as saved from GET user/{id}, has no relationShow: its name is shown.
			String name = datas.get(i).getRelationShow() != null ? datas.get(i).getRelationShow() : datas.get(i).getUserName();
			sortModel.setName(name);
			String selling = characterParser.getSelling(name);
			// Takes the first pinyin character, upper-cased: "zhang" gives "Z". An empty pinyin
			// gives "", which fails the A–Z test below, as do digits and symbols, so these rows
			// all get "#".
			String sortString = selling.length() > 0 ? selling.substring(0, 1).toUpperCase() : "";
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			sortModel.setContent(datas.get(i).getSignature());
			sortModel.setImage(datas.get(i).getPicture());
			// accountId falls back to 0 when uniqueId is null, while serverId keeps the raw,
			// possibly null, value.
			sortModel.setAccountId( datas.get(i).getUniqueId() == null ? 0L : datas.get(i).getUniqueId());
			sortModel.setServerId(datas.get(i).getUniqueId());
			sourceDataList.add(sortModel);
		 }
		return sourceDataList;
	}
	
	private View rightView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key, terminal runs before the default key handling.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			terminal();
		}
		return super.onKeyDown(keyCode, event);
	}	
}
