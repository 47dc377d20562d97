/*
 * Removes a show or notice from the device after another user deletes it on the server and a push
 * broadcast arrives. For a show, it deletes the local record and its index entry, removes the item
 * from the open subject list adapter, and refreshes the list screens that match the show's type.
 * For a notice, it deletes the local record and removes it from the notice top list adapter.
 * Pushes posted by the current user are ignored, and any parse or lookup failure is reported to
 * analytics instead of ending the receiver.
 */
package com.velvivo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.activity.WorkActivity;
import com.velvivo.adapter.show.NoticeListTopAdapter;
import com.velvivo.adapter.show.ShowSubjectListViewAdapter;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeDao;
import com.velvivo.fragment.show.NoticeListFragment;
import com.velvivo.fragment.show.ShowListFragment;
import com.velvivo.util.ShowAndNoticeHandler;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.IndexShowDBHelper;

import java.util.List;

import org.json.JSONObject;

public class DeletePushReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// A zero user id means no one is signed in, so no local data can belong to the user and
		// the push is dropped before any parsing.
		if (VelvivoApp.getCurrentUserId()==0) {
			return ;
		}
		int meId = (int) VelvivoApp.getCurrentUserId();
		try{
			if (VelvivoApp.getInstance().isLogin()) {
				String action = intent.getAction();
				if (action.equals("com.velvivo.avos.DELETE.SHOW")) {
					// The payload is JSON whose "content" field is itself a JSON string, so it is
					// parsed twice to reach showId and type.
					JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
					String content = jsonObject.getString("content");
					JSONObject showJsonObject = new JSONObject(content);
					long showId = showJsonObject.getLong("showId");
					int type = showJsonObject.getInt("type");
					// The current user id is turned into its decimal text (42 becomes "42") and
					// compared with postUserid; a match means this user made the deletion, so the
					// local data is left alone.
					if (!jsonObject.getString("postUserid").equals(String.valueOf(VelvivoApp.getCurrentUserId()))){
						Babyshow data = VelvivoApp.getInstance().getDaoSession().getBabyshowDao().queryBuilder().
								where(BabyshowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), BabyshowDao.Properties.Id.eq(showId)).unique();
						if(data != null){
							ShowAndNoticeHandler.deleteLocalShowData(data);
							if(ShowSubjectListActivity.getInstance() != null){
								ShowSubjectListViewAdapter adapter = (ShowSubjectListViewAdapter) ShowSubjectListActivity.getInstance().getAdapter();
								List<Babyshow> showList = adapter.getData();
								// Ids are compared by long value rather than object identity,
								// because the adapter holds a different instance from the one
								// loaded from the database.
								int index = -1;
								for (int i = 0; i < showList.size(); i++) {
									Babyshow ia = showList.get(i);
									if (data.getId().longValue() == ia.getId().longValue()) {
										index = i;
										break;
									}
								}
								if (index >= 0) {
									showList.remove(index);
									adapter.setData(showList);
									adapter.notifyDataSetChanged();
								}
							}
						}
						// The index table entry is removed even when no local show record was
						// found.
						IndexShowDBHelper.deleteIndexshow(showId);
						
						// Type 0 items appear in the show list; type 1 items are refreshed in the
						// notice list and the work screen instead.
						if(ShowListFragment.getInstance() != null && type == 0){
							ShowListFragment.getInstance().deleteIndexShow(showId);
							ShowListFragment.getInstance().onRefresh();
						}
						
						if(NoticeListFragment.getInstance() != null && type == 1){
							NoticeListFragment.getInstance().onRefresh();
						}
						
						if(WorkActivity.getInstance() != null && type == 1){
							WorkActivity.getInstance().onRefresh();
						}
					}
				}else if(action.equals("com.velvivo.avos.DELETE.NOTICE")){
					JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
					if (!jsonObject.getString("postUserid").equals(String.valueOf(VelvivoApp.getCurrentUserId()))){
						String content = jsonObject.getString("content");
						if(!StringUtil.isEmptyOrCharNull(content)){
							long topicId = Long.parseLong(content);
							Notice data =VelvivoApp.getInstance().getDaoSession().getNoticeDao().queryBuilder().
									where(NoticeDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), NoticeDao.Properties.Id.eq(topicId)).unique();
							if(data != null && data.getPostUserid().intValue() != meId){
								ShowAndNoticeHandler.deleteLocalNoticeData(data);
								if(NoticeListFragment.getInstance() != null){
									NoticeListTopAdapter adapter = (NoticeListTopAdapter) (NoticeListFragment.getInstance().getNoticeTopListAdapter());
			                		List<Notice> noticeList = adapter.getData();
			                		// Relies on Notice equality to match the loaded record with
			                		// the adapter's entry; if nothing matches, the list is
			                		// unchanged.
			                		noticeList.remove(data);
			                		adapter.setData(noticeList);
			                		adapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			AVAnalytics.onError(context,e.getMessage());
		}
	}

}
