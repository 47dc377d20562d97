/*
 * Stores a like or reply made by another user and received as a push, then updates counters and
 * any open screen that shows the related item. The payload becomes a FocusMessage, whose display
 * names and icon are filled from the contacts cache, and it is saved once. Next, a Likes or Reply
 * row is written, the like or reply count on the related show or notice goes up by one, and the
 * matching screen is told to add the item. The remind count grows by one only when a new message
 * was saved. Errors are printed and sent to analytics.
 */
package com.velvivo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.FocusMessage;
import com.velvivo.dao.FocusMessageDao;
import com.velvivo.dao.Likes;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Reply;
import com.velvivo.fragment.show.CookbookListFragment;
import com.velvivo.fragment.show.NoticeListFragment;
import com.velvivo.service.RemindCountService;

import org.json.JSONObject;

public class FocusPushReceiver extends BroadcastReceiver {

	private static final String TAG="FocusPushReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (!VelvivoApp.getInstance().isLogin()) {
				return ;
			}
			if (!intent.getAction().equals("com.velvivo.avos.FOCUS2")) {
				return ;
			}
			JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
			String content = jsonObject.getString("content");
			if (content != null && content.length() > 0) {
				FocusMessage fm = JSON.parseObject(content, FocusMessage.class);
				// A message without the replying user, that user's name or the related item can't
				// be linked to local data, so it is dropped.
				if(fm.getReplyUserid()==0 || fm.getReplyUsername()==null
						|| fm.getRelationId() ==0){
					return;
				}
				if (fm.getReplyUserid().intValue()==(int)VelvivoApp.getCurrentUserId()) {
					//don't deal own self's message
					return ;
				}
				// Display names come from the local contacts cache and replace the names sent in
				// the payload, so they show how the current user knows each person.
				fm.setReplyUsername(ContactsCache.get(fm.getReplyUserid()).getRelationShow());
				if (fm.getAtUserid()>0) {
					fm.setAtUsername(ContactsCache.get(fm.getAtUserid()).getRelationShow());
				}
				fm.setMemberOf(VelvivoApp.getCurrentUser());
				// The poster id is taken from the nested post user info, and that id is then used
				// to look up the poster's name in the cache.
				fm.setPostUserid(fm.getPostUserInfo().getId());
				fm.setPostUsername(ContactsCache.get(fm.getPostUserid()).getRelationShow());
				FocusMessageDao fmd =VelvivoApp.getInstance().getDaoSession().getFocusMessageDao();
				Contacts c = ContactsCache.get(fm.getReplyUserid());
				String fromUserIcon = null;
				if (c != null) {
					fromUserIcon = c.getPicture();
				}
				fm.setReplyUserIcon(fromUserIcon);
				// A message is identified per user by its like-or-reply flag plus its reply id. A
				// repeated push for the same pair returns here, so counts and the remind badge are
				// not raised twice.
				FocusMessage dbFM = fmd.queryBuilder().where(FocusMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
									FocusMessageDao.Properties.IsLike.eq(fm.getIsLike()),
									FocusMessageDao.Properties.ReplyId.eq(fm.getReplyId())).unique();
				if (dbFM == null) {
					fmd.insertOrReplace(fm);
				} else {
					return ;
				}
				if (fm.getIsLike()) {
					Likes like = new Likes(fm.getReplyId(),fm.getRelationId(), fm.getType(),
							fm.getReplyUsername(),
							fm.getReplyUserid(), fm.getReplyTime(), VelvivoApp.getCurrentUser(),fm.getStatus());
					VelvivoApp.getInstance().getDaoSession().getLikesDao().insertOrReplace(like);
					
					//update ui like count
					if(fm.getType().intValue() == 0 || fm.getType().intValue() == 1){
						BabyshowDao bsDao = VelvivoApp.getInstance().getDaoSession().getBabyshowDao();
						Babyshow bs = bsDao.load(fm.getRelationId());
						if(bs != null){
							bs.setLikeCount(bs.getLikeCount().intValue() + 1);
							bsDao.update(bs);
							if(ShowSubjectListActivity.getInstance() != null){
								// A nonzero main show id means this show belongs to a subject, so
								// the open subject screen is matched against that id; otherwise
								// the show is itself the subject's main show. For example, show 7
								// with main id 3 updates the screen only when the screen displays
								// subject 3.
								if(bs.getMainBabyshowId().longValue() != 0l){
									if(bs.getMainBabyshowId().longValue() == ShowSubjectListActivity.getInstance().getMainBabyshowId()){
										ShowSubjectListActivity.getInstance().notifyLikeAdd(bs, like);
									}
								}else{
									if(bs.getId().longValue() == ShowSubjectListActivity.getInstance().getMainBabyshowId()){
										ShowSubjectListActivity.getInstance().notifyLikeAdd(bs, like);
									}
								}
							}
						}
					}else{
						NoticeDao nDao = VelvivoApp.getInstance().getDaoSession().getNoticeDao();
						Notice n = nDao.load(fm.getRelationId());
						if(n != null){
							n.setLikeCount(n.getLikeCount().intValue() + 1);
							nDao.update(n);
							// Notice type 2 appears in the notice list and type 3 in the cookbook
							// list; other notice types only get the stored count.
							if(n.getType().intValue() == 2){
								if(NoticeListFragment.getInstance() != null){
									NoticeListFragment.getInstance().notifyLikeAdd(like, n);
								}
							}else if(n.getType().intValue() == 3){
								if(CookbookListFragment.getInstance() != null){
									CookbookListFragment.getInstance().notifyLikeAdd(like, n);
								}
							}
						}
					}
				}else{
					// The reply keeps the at-user id and name, so a reply aimed at someone keeps
					// its target.
					Reply reply = new Reply(fm.getReplyId(),
							fm.getContent(), fm.getRelationId(), fm.getType(),
							fm.getReplyUsername(),
							fm.getReplyUserid(), fm.getReplyTime(), fm.getAtUsername(),
							fm.getAtUserid(), VelvivoApp.getCurrentUser(),fm.getStatus());
					VelvivoApp.getInstance().getDaoSession().getReplyDao().insertOrReplace(reply);
					
					//update ui reply count
					if(fm.getType().intValue() == 0 || fm.getType().intValue() == 1){
						BabyshowDao bsDao = VelvivoApp.getInstance().getDaoSession().getBabyshowDao();
						Babyshow bs = bsDao.load(fm.getRelationId());
						if(bs != null){
							bs.setReplyCount(bs.getReplyCount().intValue() + 1);
							bsDao.update(bs);
							if(ShowSubjectListActivity.getInstance() != null){
								if(bs.getMainBabyshowId().longValue() != 0l){
									if(bs.getMainBabyshowId().longValue() == ShowSubjectListActivity.getInstance().getMainBabyshowId()){
										ShowSubjectListActivity.getInstance().notifyReplyAdd(bs,reply);
									}
								}else{
									if(bs.getId().longValue() == ShowSubjectListActivity.getInstance().getMainBabyshowId()){
										ShowSubjectListActivity.getInstance().notifyReplyAdd(bs,reply);
									}
								}
							}
						}
					}else{
						NoticeDao nDao = VelvivoApp.getInstance().getDaoSession().getNoticeDao();
						Notice n = nDao.load(fm.getRelationId());
						if(n != null){
							n.setReplyCount(n.getReplyCount().intValue() + 1);
							nDao.update(n);
							if(n.getType().intValue() == 2){
								if(NoticeListFragment.getInstance() != null){
									NoticeListFragment.getInstance().notifyReplyAdd(n,reply);
								}
							}else if(n.getType().intValue() == 3){
								if(CookbookListFragment.getInstance() != null){
									CookbookListFragment.getInstance().notifyReplyAdd(n,reply);
								}
							}
						}
					}
				}
				// Reached only after a new message was stored, whether or not its related item
				// exists locally.
				RemindCountService.increase(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AVAnalytics.onError(context, e.getMessage());
		}
	}

}
