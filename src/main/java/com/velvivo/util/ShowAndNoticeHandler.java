/*
 * Handles resending and deleting of notices (also shown in cookbook lists) and of show
 * ("Babyshow") entries. A resend stores status 1 and rebuilds a BabyshowSubject from the stored
 * attachments, groups and share. It then passes the result to NoticeAndShowAsyncTask. A delete
 * removes an item with a nonzero status only locally. An item with status 0 is first deleted on
 * the server, and local rows go only after a 200 reply. Local removal deletes the entity and its
 * likes, replies, attachments and share rows, then updates the adapter and any open screens
 * through their static getInstance.
 */
package com.velvivo.util;

import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.activity.WorkActivity;
import com.velvivo.adapter.show.CookbookListTopAdapter;
import com.velvivo.adapter.show.NoticeListTopAdapter;
import com.velvivo.adapter.show.ShowSubjectListViewAdapter;
import com.velvivo.bean.BabyshowSubject;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Groups;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeAttachment;
import com.velvivo.dao.NoticeAttachmentDao;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShareDao;
import com.velvivo.dao.ShowAttachment;
import com.velvivo.dao.ShowAttachmentDao;
import com.velvivo.fragment.show.NoticeListFragment;
import com.velvivo.fragment.show.ShowListFragment;
import com.velvivo.net.RestClient;
import com.velvivo.task.NoticeAndShowAsyncTask;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ShowAndNoticeHandler {

	/**
	 * Status 1 is saved and the open notice list is told about the change before the upload
	 * starts. The delete methods treat any nonzero status as local-only.
	 */
	public static void saveNoticeAgain(Notice notice){
		notice.setStatus(1);
		notice.update();
		if(NoticeListFragment.getInstance()!=null){
			NoticeListFragment.getInstance().notifyDataChange(notice);
		}
		String sdCardPrefix = "file://";
		NoticeAttachmentDao naDao = VelvivoApp.getInstance().getDaoSession().getNoticeAttachmentDao();
		List<NoticeAttachment> nas = naDao.queryBuilder().where(NoticeAttachmentDao.Properties.NoticeId.eq(notice.getId())).list();
		List<String> files = new ArrayList<>();
		if(nas!=null&&nas.size()>0){
			for(NoticeAttachment na : nas){
				files.add(na.getUrl().replace(sdCardPrefix, ""));
			}
		}
		// Notices are sent with "notice", a main show id of 0 and true. saveBabyshowAgain uses
		// "v2/show", the real main show id and false. The group ids are passed as stored, without
		// filtering.
		BabyshowSubject bs = new BabyshowSubject("notice", notice.getTitle(), notice.getContent(), 
				files, notice.getGroupIds(), String.valueOf(notice.getSameFlag()), 0L,true,notice.getType().intValue());
		bs.setId(notice.getId());
		ShareDao shareDao = VelvivoApp.getInstance().getDaoSession().getShareDao();
		// The share is matched on both the relation id and the type. When no row exists, unique()
		// gives null and the subject carries no share.
		Share s = shareDao.queryBuilder()
			.where(ShareDao.Properties.RelationId.eq(notice.getId()),ShareDao.Properties.Type.eq(notice.getType())).unique();
		bs.setShare(s);
		Toast.makeText(VelvivoApp.getInstance(), "正在重新上传，请稍后...",Toast.LENGTH_SHORT).show();
		new NoticeAndShowAsyncTask().execute(bs);
	} 
	
	/**
	 * A nonzero status means the item was never confirmed on the server, so only local data is
	 * removed. Status 0 sends DELETE "notice/{id}" first.
	 */
	public static void deleteNotice(final Notice notice, final NoticeListTopAdapter adapter){
		Toast.makeText(VelvivoApp.getInstance(), "正在删除...", Toast.LENGTH_SHORT).show();
					if(notice.getStatus().intValue()!=0){
						deleteMyNotice(notice,adapter);
					}else{
						RestClient.delete("notice/"+notice.getId(), new TextHttpResponseHandler() {
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, String responseString) {
								// A success callback with a code other than 200 is still treated
								// as a failure. Local data stays, so the delete can be tried
								// again.
								if(statusCode==200){
									deleteMyNotice(notice,adapter);
								}else{
									Toast.makeText(VelvivoApp.getInstance(), "删除失败，请稍后重试...", Toast.LENGTH_SHORT).show();
								}
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								Toast.makeText(VelvivoApp.getInstance(), "删除失败，请稍后重试...", Toast.LENGTH_SHORT).show();
							}
						});
					}
				
	}
	
	/**
	 * Follows the same steps as deleteNotice and uses the same "notice/" endpoint, but it updates
	 * a CookbookListTopAdapter instead.
	 */
	public static void deleteCookbook(final Notice notice, final CookbookListTopAdapter adapter){
		Toast.makeText(VelvivoApp.getInstance(), "正在删除...", Toast.LENGTH_SHORT).show();
				if(notice.getStatus().intValue()!=0){
					deleteMyCookbook(notice,adapter);
				}else{
					RestClient.delete("notice/"+notice.getId(), new TextHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							if(statusCode==200){
								deleteMyCookbook(notice,adapter);
							}else{
								Toast.makeText(VelvivoApp.getInstance(), "删除失败，请稍后重试...", Toast.LENGTH_SHORT).show();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							Toast.makeText(VelvivoApp.getInstance(), "删除失败，请稍后重试...", Toast.LENGTH_SHORT).show();
						}
					});
				}
	}
	
	/**
	 * Database rows are deleted first, then the notice is removed from the adapter's list.
	 * Resetting the data and notifying redraws the list without it.
	 */
	public static void deleteMyNotice(Notice notice,NoticeListTopAdapter adapter){
		Toast.makeText(VelvivoApp.getInstance(), "正在删除...", Toast.LENGTH_SHORT).show();
		deleteLocalNoticeData(notice);
		List<Notice> data = adapter.getData();
		data.remove(notice);
		adapter.setData(data);
		adapter.notifyDataSetChanged();

		Toast.makeText(VelvivoApp.getInstance(), "删除成功", Toast.LENGTH_SHORT).show();
	}
	
	public static void deleteMyCookbook(Notice notice, CookbookListTopAdapter adapter){
		Toast.makeText(VelvivoApp.getInstance(), "正在删除...", Toast.LENGTH_SHORT).show();
		deleteLocalNoticeData(notice);
		List<Notice> data = adapter.getData();
		data.remove(notice);
		adapter.setData(data);
		adapter.notifyDataSetChanged();

		Toast.makeText(VelvivoApp.getInstance(), "删除成功", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Every delete is keyed on the notice id. The notice, likes and replies are also limited to
	 * the current user; attachments and the share are not. Likes, replies and shares also match on
	 * type, so a show that shares this id is left alone. executeDeleteWithoutDetachingEntities
	 * deletes through SQL and leaves entities that are already loaded in the session cache.
	 */
	public static void deleteLocalNoticeData(Notice notice){
		NoticeDao noticeDao = VelvivoApp.getInstance().getDaoSession().getNoticeDao();
		LikesDao likesDao = VelvivoApp.getInstance().getDaoSession().getLikesDao();
		ReplyDao replyDao = VelvivoApp.getInstance().getDaoSession().getReplyDao();
		NoticeAttachmentDao attDao = VelvivoApp.getInstance().getDaoSession().getNoticeAttachmentDao();
		
		QueryBuilder<Notice> noticeQb = noticeDao.queryBuilder();
		DeleteQuery<Notice> noticeDq = noticeQb.where(NoticeDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
				NoticeDao.Properties.Id.eq(notice.getId())).buildDelete();
		noticeDq.executeDeleteWithoutDetachingEntities();
		
		QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
		DeleteQuery<Likes> deleteLikesDq = likesQb.where(LikesDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
				LikesDao.Properties.Type.eq(notice.getType()),LikesDao.Properties.RelationId.eq(notice.getId())).buildDelete();
		deleteLikesDq.executeDeleteWithoutDetachingEntities();
		
		QueryBuilder<Reply> replyQb = replyDao.queryBuilder();
		DeleteQuery<Reply> replyDq = replyQb.where(ReplyDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
				ReplyDao.Properties.Type.eq(notice.getType()),ReplyDao.Properties.RelationId.eq(notice.getId())).buildDelete();
		replyDq.executeDeleteWithoutDetachingEntities();
		
		QueryBuilder<NoticeAttachment> attQb = attDao.queryBuilder();
		DeleteQuery<NoticeAttachment> deleteAttDq = attQb.where(NoticeAttachmentDao.Properties.NoticeId.eq(notice.getId())).buildDelete();
		deleteAttDq.executeDeleteWithoutDetachingEntities();
		
		VelvivoApp.getInstance().getDaoSession().getShareDao().queryBuilder()
			.where(ShareDao.Properties.RelationId.eq(notice.getId()),ShareDao.Properties.Type.eq(notice.getType()))
			.buildDelete().executeDeleteWithoutDetachingEntities();
	}
	
	/**
	 * Works like saveNoticeAgain for shows. It notifies the subject list screen by id, keeps only
	 * groups the user still belongs to, and shows the toast after starting the task.
	 */
	public static void saveBabyshowAgain(Babyshow babyshow){
		babyshow.setStatus(1);
		babyshow.update();
		if(ShowSubjectListActivity.getInstance()!=null){
			ShowSubjectListActivity.getInstance().notifyDataChange(babyshow.getId());
		}
		String sdCardPrefix = "file://";
		ShowAttachmentDao naDao = VelvivoApp.getInstance().getDaoSession().getShowAttachmentDao();
		List<ShowAttachment> nas = naDao.queryBuilder().where(ShowAttachmentDao.Properties.ShowId.eq(babyshow.getId())).list();
		List<String> files = new ArrayList<>();
		if(nas!=null&&nas.size()>0){
			for(ShowAttachment na : nas){
				files.add(na.getUrl().replace(sdCardPrefix, ""));
			}
		}
		
		// Ids are parsed as int and compared with each of the user's groups. Matches are joined
		// with a trailing comma: stored ["3","7"] with membership in 7 only gives "7,". A
		// non-numeric id makes parseInt throw.
		StringBuffer ids = new StringBuffer();
		List<String> groupids = JSON.parseArray(babyshow.getGroupIds(), String.class);
		List<Groups> myGroups = GroupQueryUtil.getMyGroups();
		for(String groupid : groupids){
			for(Groups g : myGroups){
				if(g.getId().longValue()==Integer.parseInt(groupid)){
					ids.append(g.getId()).append(",");
				}
			}
		}
		BabyshowSubject bs = new BabyshowSubject("v2/show", babyshow.getTitle(), babyshow.getContent(), 
				files, ids.toString(), String.valueOf(babyshow.getSameFlag()), babyshow.getMainBabyshowId().longValue(),false,babyshow.getType().intValue());
		bs.setId(babyshow.getId());
		ShareDao shareDao = VelvivoApp.getInstance().getDaoSession().getShareDao();
		Share s = shareDao.queryBuilder()
			.where(ShareDao.Properties.RelationId.eq(babyshow.getId()),ShareDao.Properties.Type.eq(babyshow.getType())).unique();
		bs.setShare(s);
		new NoticeAndShowAsyncTask().execute(bs);
		Toast.makeText(VelvivoApp.getInstance(), "正在重新上传，请稍后...",Toast.LENGTH_SHORT).show();
	} 
	
	/**
	 * Unlike the notice deletes, no toast is shown before branching. Status 0 sends DELETE
	 * "show/{id}" and removes local data only after a 200 reply.
	 */
	public static void deleteBabyshow(final Babyshow babyshow, final ShowSubjectListViewAdapter adapter, final long mainBabyshowId){
					if(babyshow.getStatus().intValue()!=0){
						deleteMyShow(babyshow,adapter,mainBabyshowId);
					}else{
						RestClient.delete("show/"+babyshow.getId(), new TextHttpResponseHandler() {
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, String responseString) {
								if(statusCode==200){
									deleteMyShow(babyshow,adapter,mainBabyshowId);
								}else{
									Toast.makeText(VelvivoApp.getInstance(), "删除失败，请稍后重试...", Toast.LENGTH_SHORT).show();
								}
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								Toast.makeText(VelvivoApp.getInstance(), "删除失败，请稍后重试...", Toast.LENGTH_SHORT).show();
							}
						});
					}
	}
	
	/**
	 * After the local delete, the code counts what remains of the same main show for the current
	 * user: the main row itself or any row whose MainBabyshowId points to it.
	 */
	public static void deleteMyShow(Babyshow babyshow, ShowSubjectListViewAdapter adapter,long mainBabyshowId){
		Toast.makeText(VelvivoApp.getInstance(), "正在删除...", Toast.LENGTH_SHORT).show();
		deleteLocalShowData(babyshow);
		BabyshowDao babyshowDao = VelvivoApp.getInstance().getDaoSession().getBabyshowDao();
		QueryBuilder<Babyshow> showQb = babyshowDao.queryBuilder();
		showQb.where(BabyshowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), 
				showQb.or(BabyshowDao.Properties.Id.eq(mainBabyshowId),BabyshowDao.Properties.MainBabyshowId.eq(mainBabyshowId)));
		List<Babyshow> remained = showQb.list();
		// Nothing is left of this main show, so its index entry is deleted and the subject list
		// screen is closed. The list screens are told to drop that main show by id.
		if(remained==null||remained.size()==0){
			IndexShowDao isDao = VelvivoApp.getInstance().getDaoSession().getIndexShowDao();
			isDao.queryBuilder().where(IndexShowDao.Properties.MainBabyshowId.eq(mainBabyshowId)).buildDelete().executeDeleteWithoutDetachingEntities();
			
			if(ShowSubjectListActivity.getInstance()!=null){
				ShowSubjectListActivity.getInstance().finish();
			}
			if(ShowListFragment.getInstance()!=null){
				ShowListFragment.getInstance().notifyShowTopData(mainBabyshowId);
			}
			if(NoticeListFragment.getInstance()!=null){
				NoticeListFragment.getInstance().notifyWorkTopData(mainBabyshowId);
			}
			if(WorkActivity.getInstance()!=null){
				WorkActivity.getInstance().notifyWorkTopData(mainBabyshowId);
			}
		}else{
			// Entries remain, so the show list is refreshed. The notice list and the work screen
			// are refreshed only for type 1.
			if(ShowListFragment.getInstance()!=null){
				ShowListFragment.getInstance().onRefresh();;
			}
			if(NoticeListFragment.getInstance()!=null&&babyshow.getType().intValue()==1){
				NoticeListFragment.getInstance().onRefresh();
			}
			if(WorkActivity.getInstance()!=null&&babyshow.getType().intValue()==1){
				WorkActivity.getInstance().onRefresh();
			}
		}

		List<Babyshow> data = adapter.getData();
		// Entries are matched by id, with nulls handled, rather than by object identity. This
		// removes the adapter's own instance even when it differs from the one passed in.
		for(int i = 0; i < data.size();i++){
			Babyshow n = data.get(i);
			if(babyshow.getId()==null ? n.getId()==null : babyshow.getId().equals(n.getId())){
				data.remove(i);
			}
		}
		adapter.setData(data);
		adapter.notifyDataSetChanged();

		Toast.makeText(VelvivoApp.getInstance(), "删除成功", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Mirrors deleteLocalNoticeData for shows, using ShowId for attachments. It also refreshes the
	 * show list's top adapter when that fragment is open.
	 */
	public static void deleteLocalShowData(Babyshow babyshow){
		BabyshowDao babyshowDao = VelvivoApp.getInstance().getDaoSession().getBabyshowDao();
		LikesDao likesDao = VelvivoApp.getInstance().getDaoSession().getLikesDao();
		ReplyDao replyDao = VelvivoApp.getInstance().getDaoSession().getReplyDao();
		ShowAttachmentDao attDao = VelvivoApp.getInstance().getDaoSession().getShowAttachmentDao();
		
		QueryBuilder<Babyshow> babyshowQb = babyshowDao.queryBuilder();
		DeleteQuery<Babyshow> babyshowDq = babyshowQb.where(BabyshowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
				BabyshowDao.Properties.Id.eq(babyshow.getId())).buildDelete();
		babyshowDq.executeDeleteWithoutDetachingEntities();
		
		QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
		DeleteQuery<Likes> deleteLikesDq = likesQb.where(LikesDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
				LikesDao.Properties.Type.eq(babyshow.getType()),LikesDao.Properties.RelationId.eq(babyshow.getId())).buildDelete();
		deleteLikesDq.executeDeleteWithoutDetachingEntities();

		QueryBuilder<Reply> replyQb = replyDao.queryBuilder();
		DeleteQuery<Reply> replyDq = replyQb.where(ReplyDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
				ReplyDao.Properties.Type.eq(babyshow.getType()),ReplyDao.Properties.RelationId.eq(babyshow.getId())).buildDelete();
		replyDq.executeDeleteWithoutDetachingEntities();
		
		// Attachments are matched on show id alone, without user or type.
		attDao.queryBuilder().where(ShowAttachmentDao.Properties.ShowId.eq(babyshow.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
		
		VelvivoApp.getInstance().getDaoSession().getShareDao().queryBuilder()
		.where(ShareDao.Properties.RelationId.eq(babyshow.getId()),ShareDao.Properties.Type.eq(babyshow.getType()))
		.buildDelete().executeDeleteWithoutDetachingEntities();
		
		// The top adapter is redrawn so it no longer shows the deleted entry while the fragment
		// exists.
		if(ShowListFragment.getInstance()!=null){
			ShowListFragment.getInstance().getShowListTopAdapter().notifyDataSetChanged();
		}
	}
}
