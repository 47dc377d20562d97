/*
 * Shows the phone's contacts as a list indexed by letter and filtered by a search box. Tapping a
 * row either returns that contact to the caller or posts a family invitation for it. onCreate
 * builds the views, then initData runs synchronously: it collects family-state markers into
 * contactsCache, copies the cached phone contacts, turns them into SortModel rows in filledData,
 * sorts them and attaches the adapter. Each keystroke calls filterData, which narrows the full row
 * list by name or spelling. The needReturn extra chooses between returning phone and name as the
 * result and calling commit to invite the contact.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.SelectPhoneContactsSortAdapter;
import com.velvivo.bean.SortModel;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.PhoneContactsCache;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.CgRelDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.FamilyMemberRecord;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.CharacterParser;
import com.velvivo.util.PinyinComparator;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.db.FamilyRecordDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.SideBar;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.ConfirmDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SelectPhoneContactsActivity extends Activity {
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SelectPhoneContactsSortAdapter adapter;
	private EditText searchInput;
	private CharacterParser characterParser;
	/**
	 * Raw contacts copied from PhoneContactsCache; filledData reads them by index to build rows.
	 */
	private List<Contacts> contacts = new ArrayList<Contacts>();
	/**
	 * Full, unfiltered row list; filterData always filters from here and passes it through
	 * unchanged when the search text is empty.
	 */
	private List<SortModel> sourcedataList = new ArrayList<SortModel>();
	private PinyinComparator pinyinComparator;
	private ProgressDialogUtil dialogUtil;
	private ActionBarView titleBar;
	/**
	 * Read from the intent; false means picker mode, where a tap ends the activity with a result.
	 */
	boolean needReturn = false;
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;//联系人显示名称
	private static final int PHONES_NUMBER_INDEX = 1;//电话号码 
	@SuppressLint("InlinedApi")
	private static final String[] PHONES_PROJECTION = new String[] {
	"display_name", "data1", "photo_id", "contact_id" };
	
	/**
	 * Maps phone number to a status code for the adapter. Members of the user's "F" groups get 3,
	 * invitation records get their own status, and a later put for the same number replaces the
	 * earlier value.
	 */
	private Map<String, Integer> contactsCache = new HashMap<String, Integer>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_phone_contacts);
		searchInput = (EditText)findViewById(R.id.search_input_tv);
		dialogUtil = new ProgressDialogUtil(SelectPhoneContactsActivity.this);
		// The progress dialog started here is stopped at the end of initData.
		dialogUtil.startProgressDialog("正在加载");
		needReturn = getIntent().getBooleanExtra("needReturn", false);
		initView();
		initTitleView();
		// run() is called directly, so initData runs on the UI thread before onCreate returns.
		// initView must come first because initData uses sortListView, characterParser and
		// pinyinComparator.
		new Runnable() {
			
			@Override
			public void run() {
				initData();
			}
		}.run();
	}

	private void initTitleView() {
		titleBar = (ActionBarView) findViewById(R.id.title_bar);
		titleBar.setLeft(R.drawable.back, R.string.back);
		titleBar.setTitleText("选择联系人");
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button reports RESULT_CANCELED, so the caller receives no phone or
				// name.
				SelectPhoneContactsActivity.this.setResult(RESULT_CANCELED);
				SelectPhoneContactsActivity.this.finish();
				SelectPhoneContactsActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
			}
		});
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

	private void initView() {
		characterParser=CharacterParser.getInstance();
		pinyinComparator=new PinyinComparator();
		sideBar = (SideBar)findViewById(R.id.sidrbar);
		dialog = (TextView)findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// The adapter is asked for the first row under the touched letter; -1 means no row
				// has it, so the list is left where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					sortListView.setSelection(position);
				}
			}
		});
		sortListView = (ListView)findViewById(R.id.country_lvcountry);
		
		searchInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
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
	
	private void initData(){	
		// Only groups owned by the current user with group type "F" are queried.
		QueryBuilder<Groups> qb = VelvivoApp.getInstance().getDaoSession().getGroupsDao().queryBuilder();
		qb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), GroupsDao.Properties.GroupType.eq("F"));
		List<Groups> _groups = qb.list();
		if (_groups != null && _groups.size() > 0) {
			for (Groups g : _groups) {
				QueryBuilder<CgRel> qbCgRel = VelvivoApp.getInstance().getDaoSession().getCgRelDao().queryBuilder();
				qbCgRel.where(CgRelDao.Properties.GroupsId.eq(g.getId()));
				List<CgRel> cgRels = qbCgRel.list();
				// Each contact linked to such a group through CgRel is marked 3; contacts not
				// found in ContactsCache are skipped.
				for (CgRel cg : cgRels) {
					Contacts c = ContactsCache.get(cg.getContactsId());
					if (c != null) {
						contactsCache.put(c.getPhoneNumber(), 3);
					}
				}
			}
		}
		// Invitation records are applied after the group pass, so a record's status overrides 3
		// for the same phone number.
		List<FamilyMemberRecord> fs = FamilyRecordDBHelper.loadMyRecord();
		if (fs != null && fs.size() > 0) {
			for (FamilyMemberRecord f : fs) {
				contactsCache.put(f.getReceiverPhoneNumber(), f.getStatus());
			}
		}	
		List<Contacts> cs = PhoneContactsCache.getPhoneContacts();		
		
		for (Contacts c : cs) {
			contacts.add(c);
		}			
		filledData();
		// Sorting happens before the adapter is built, so section lookups from the side bar match
		// the displayed order.
		Collections.sort(sourcedataList, pinyinComparator);
		adapter = new SelectPhoneContactsSortAdapter(getApplicationContext(), sourcedataList);
		adapter.setFamilyContacts(contactsCache);
		adapter.setSelectedListener(new SelectPhoneContactsSortAdapter.OnSelectedListener() {
			
			@Override
			public void onSelected(String phone, String name, SelectPhoneContactsSortAdapter.ViewHolder v) {
				if(!needReturn){
					Intent i = new Intent();
					i.putExtra("phone", phone);
					i.putExtra("name", name);
					SelectPhoneContactsActivity.this.setResult(RESULT_OK, i);
					SelectPhoneContactsActivity.this.finish();
				}else{
					// In invite mode the activity stays open, and the row's ViewHolder is passed
					// along so commit can update that row in place.
					commit(phone, v);
				}
			}
		});
		sortListView.setAdapter(adapter);
		dialogUtil.stopProgressDialog();
	}

	private void commit(final String phone, final SelectPhoneContactsSortAdapter.ViewHolder v) {
		// Builds a pending invitation with status 0 and type 0, created now, with initiator
		// details taken from the current user and ContactsCache.getSelf().
		final FamilyMemberRecord record = new FamilyMemberRecord();
		record.setStatus(0);
		record.setCreateTime(new Date());
		record.setInitiatorAuthId(VelvivoApp.getCurrentUserId());
		record.setInitiatorIcon(ContactsCache.getSelf().getPicture());
		record.setInitiatorPhoneNumber(VelvivoApp.getCurrentUser());
		record.setInitiatorUsername(ContactsCache.getSelf().getUserName());
		record.setReceiverPhoneNumber(phone);
		record.setType(0);
		record.setNote("将你添加为亲友");
		dialogUtil.startProgressDialog("正在添加");
		// Only the note, initiator username and receiver phone are sent; the rest of the record
		// stays local.
		final RequestParams params = new RequestParams();
		params.put("note", record.getNote());
		params.put("initiatorUsername", record.getInitiatorUsername());
		params.put("receiverPhoneNumber", record.getReceiverPhoneNumber());
		RestClient.post("/invite", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				dialogUtil.stopProgressDialog();
				// The response body is parsed as the record id before the status code is checked,
				// so each success callback stores the record locally under that id.
				record.setId(Long.parseLong(responseString));
				FamilyRecordDBHelper.insertOrReplace(record);
				switch (statusCode) {
				// 200: the row shows a waiting tip and its add button is hidden so the same
				// contact can't be tapped again.
				case 200:
					v.tips.setVisibility(View.VISIBLE);
					v.tips.setText("等待验证");
					v.add.setVisibility(View.GONE);
					CustomToast.showToastIntop(
							getApplicationContext(),
							"邀请消息已发出，请等待对方同意", 1);
					break;
				// 201: the receiver isn't registered. Confirming opens an SMS to the smsto: URI
				// with the invitation text prefilled; cancelling only shows a toast.
				case 201:
					final ConfirmDialog confirm = new ConfirmDialog(SelectPhoneContactsActivity.this,
							R.style.listview_AlertDialog_style,
							new ChoiceGroupsDialog.DialogDoneListener() {
								@Override
								public void onDone(Object param) {
									Uri uri = Uri.parse("smsto:" + phone);
									Intent it = new Intent(
											Intent.ACTION_SENDTO, uri);
									it.putExtra("sms_body",getSmsContent(record.getInitiatorUsername()));
									startActivity(it);
								}

								@Override
								public void onCancle() {
									CustomToast
											.showToastIntop(
													getApplicationContext(),
													"请等待对方注册", 1);
								}
							});
					confirm.setTitle("您添加的用户未在童学会注册，是否允许发送一条短信提醒他？");
					confirm.setCanceledOnTouchOutside(false);
					confirm.show();
					break;
				// 304 here means the contact is already in the user's family circle.
				case 304:
					CustomToast.showToastIntop(
							getApplicationContext(),
							"该联系人已在您的亲友圈", 1);
					break;

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				dialogUtil.stopProgressDialog();
				// Only 304 and 500 show a message; any other failure code just closes the progress
				// dialog.
				switch (statusCode) {
				case 304:
					CustomToast.showToastIntop(
							getApplicationContext(),
							"该联系人已在您的亲友圈,不能重复邀请", 1);
					break;
				case 500:
					Toast.makeText(SelectPhoneContactsActivity.this, "出错啦，请稍后再试", 1).show();
					break;
				}
			}

		});
		
	}
	
	/**
	 * The message is the inviter's name followed by the fixed invitation text.
	 */
	private String getSmsContent(String name){
		StringBuilder sb = new StringBuilder();
		sb.append(name).append("邀请你加入童学会，请点击下载http://m.download.example/");
		return sb.toString();
	}
	
	/**
	 * 为ListView填充数据
	 */
	@SuppressLint("DefaultLocale")
	private List<SortModel> filledData(){
		// The list is cleared first so a repeated call doesn't duplicate rows.
		sourcedataList.clear();
        for(int i=0; i<contacts.size(); i++){  
            SortModel sortModel = new SortModel();  
            // Contacts with typeInGroup "L" show relationShow and start selected; all others show
            // userName and start unselected.
            if(contacts.get(i).getTypeInGroup()!=null && contacts.get(i).getTypeInGroup().equals("L")){
        
            	sortModel.setName(contacts.get(i).getRelationShow());
            	sortModel.setSelected(true);
            }
			else{
				sortModel.setName(contacts.get(i).getUserName());
				sortModel.setSelected(false);
			}
            String pinyin = characterParser.getSelling(sortModel.getName());  
            // An empty spelling, or a first letter outside A–Z, is filed under "#".
            String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";  
            
            // For example, a spelling "zhang" gives "Z", while a spelling starting with a digit
            // goes under "#"; the full spelling is stored in both branches.
            if(sortString.matches("[A-Z]")){  
                sortModel.setSortLetters(sortString);  
                sortModel.setSortLetterCompletely(pinyin);
            }else{  
                sortModel.setSortLetters("#");  
                sortModel.setSortLetterCompletely(pinyin);
            }  
            // The row's content field carries the contact's phone number.
            sortModel.setContent(contacts.get(i).getPhoneNumber());
            sourcedataList.add(sortModel);  
        }  
        return sourcedataList;  

	}
	
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param filterStr
	 */
	private void filterData(String filterStr){
		List<SortModel> filterdataList = new ArrayList<SortModel>();
		
		// Empty input reuses sourcedataList itself, so the sort below reorders the master list in
		// place.
		if(TextUtils.isEmpty(filterStr)){
			filterdataList = sourcedataList;
		}else{
			filterdataList.clear();
			for(SortModel sortModel : sourcedataList){
				String name = sortModel.getName();
				// A row matches if the filter appears anywhere in the name, or if the name's
				// spelling starts with it; for example, "zh" matches a name spelled "zhang".
				// startsWith compares case exactly.
				if(name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())){
					filterdataList.add(sortModel);
				}
			}
		}
		
		// 根据a-z进行排序
		Collections.sort(filterdataList, pinyinComparator);
		// The adapter's rows are replaced with the filtered, sorted list.
		adapter.updateListView(filterdataList);
	}
}
