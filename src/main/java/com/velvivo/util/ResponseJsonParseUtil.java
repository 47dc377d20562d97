/*
 * Turns server JSON into greenDAO entities, writes them to the local SQLite database through the
 * app's DaoSession and DB helpers, and keeps ContactsCache, conversations and open screens in
 * step. Group contacts take the longest path: parseGroupContacts calls parseGroups, which fills
 * ContactsCache and schedules conversation updates; updateLocalSqlite then stamps every row it
 * writes with one timestamp and deletes the unstamped ones; notifyDataSetChange runs last. Shows,
 * index shows and notices are parsed one object at a time. Each is deleted when its status marks
 * it removed; otherwise it replaces an earlier copy, and its attachments, share, likes and replies
 * are stored too. Poster, like and reply names resolve only for users already in ContactsCache,
 * which parseGroups fills.
 */
package com.velvivo.util;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.GroupIdComparator;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.UserAliasCache;
import com.velvivo.dao.Attendance;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.ContactsDao;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.Course;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.DecidedMessage;
import com.velvivo.dao.Groups;
import com.velvivo.dao.IndexShare;
import com.velvivo.dao.IndexShareDao;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowAttachment;
import com.velvivo.dao.IndexShowAttachmentDao;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeAttachment;
import com.velvivo.dao.NoticeAttachmentDao;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.PublicAccount;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShareDao;
import com.velvivo.dao.ShowAttachment;
import com.velvivo.dao.ShowAttachmentDao;
import com.velvivo.dao.Student;
import com.velvivo.dao.StudentClass;
import com.velvivo.dao.TeacherClassRel;
import com.velvivo.dao.UserAlias;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.fragment.GroupContactsFragment;
import com.velvivo.task.SubscribeGroupChannelTask;
import com.velvivo.util.db.AttendanceDBHelper;
import com.velvivo.util.db.ConversationDBHelper;
import com.velvivo.util.db.CourseDBHelper;
import com.velvivo.util.db.DecidedMessageDBHelper;
import com.velvivo.util.db.GroupDBHelper;
import com.velvivo.util.db.LessonDBHelper;
import com.velvivo.util.db.PublicAccountDBHelper;
import com.velvivo.util.db.StudentClassDBHelper;
import com.velvivo.util.db.TeacherClassRelDBHelper;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no fields; the state shared between methods is the
 * current user and the DaoSession held by VelvivoApp.
 */
public class ResponseJsonParseUtil {

	/**
	 * When getCurrentUserId returns 0, nothing is parsed, stored or refreshed.
	 */
	public static void parseGroupContacts(JSONArray response) {
		// Parsing, storing and notifying run in that order, so the last-modified mark and the
		// fragment refresh only happen after the tables hold the new data.
		if(VelvivoApp.getCurrentUserId() != 0){
			List<Groups> groups = parseGroups(response);
			updateLocalSqlite(groups);
			notifyDataSetChange();
		}
	}

	/**
	 * Builds one Groups per array element. Each member is attached as a Contacts, written to
	 * ContactsCache and given a queued conversation update. A group is returned only when all of
	 * its members parsed without an exception.
	 */
	public static List<Groups> parseGroups(JSONArray response){
		List<Groups> groups = new ArrayList<Groups>();

		for (int i = 0; i < response.length(); i++) {
			Groups g;
			try {
				JSONObject obj = response.getJSONObject(i);
				// fastjson maps matching JSON fields onto Groups; a null result skips the element
				// without adding anything.
				g = JSON.parseObject(obj.toString(), Groups.class);
				if(g == null)
					continue;
				g.setMemberOf(VelvivoApp.getCurrentUser());
				// The description is optional: a missing key is only logged, and the group is
				// still kept.
				try{
					g.setDescription(obj.getString("organizationSimpleName"));
				}catch(Exception jsonEx){
					jsonEx.printStackTrace();
				}

				// A missing "members" key makes getJSONArray throw, which jumps to the outer catch
				// and drops the whole group.
				JSONArray members = obj.getJSONArray("members");
				if(members != null){
					for (int j = 0; j < members.length(); j++) {
						JSONObject member = members.getJSONObject(j);
						Contacts temp = JSON.parseObject(member.toString(), Contacts.class);
						if (temp == null) {
							continue;
						}else{
						    // A JSON null reads back from getString as the text "null" and is
						    // stored as -1. For example, "sex": null gives -1 and "sex": 1 gives
						    // 1. A missing key throws and drops the group.
						    int sex = member.getString("sex").equals("null") ? -1 : member.getInt("sex");
						    int age = member.getString("age").equals("null") ? -1 : member.getInt("age");

							temp.setSex(sex);
							temp.setAge(age);
							temp.setMemberOf(VelvivoApp.getCurrentUser());

							//get the potential parent name from alias cache and set relation show.
							UserAlias alias = UserAliasCache.get(temp.getUniqueId().longValue());
							if(alias != null && !StringUtil.isEmptyOrCharNull(alias.getAlias())){
								temp.setRelationShow(alias.getAlias());
							}else{
								temp.setRelationShow(temp.getUserName());
							}

							// Only other users take the display name as their nickname; the
							// current user's own nickname stays as parsed.
							if(temp.getUniqueId().longValue() != VelvivoApp.getCurrentUserId()){
								temp.setNickName(temp.getRelationShow());
							}

							// The avatar comparison must read the cached entry before setCache
							// below overwrites it. A change counts only when the user was cached,
							// the new picture is non-null and it differs from the cached one.
							boolean isChangeAvatar = false;
							if(ContactsCache.get(temp.getUniqueId().longValue()) != null && temp.getPicture() != null && !temp.getPicture().equals(ContactsCache.get(temp.getUniqueId().longValue()).getPicture())){
								isChangeAvatar = true;
							}

							ContactsCache.setCache(temp);
							g.addContactMember(temp);
							// The conversation for this contact uses the user id as its chat id.
							// The AsyncTask changes it only if it already exists.
							Conversation rm = new Conversation();
							rm.setChatId(String.valueOf(temp.getUniqueId()));
							rm.setAvatar(temp.getPicture());
							rm.setName(temp.getRelationShow());
							new UpdateConversationNameAndAvatar(rm, isChangeAvatar).execute();
						}
					}
				}
			} catch (Exception e) {
				// Any exception in the group or one of its members skips the group. Members
				// processed before the failure stay in ContactsCache and keep their queued
				// updates.
				Log.d("*****parse contact****", String.valueOf(e.getMessage()));
				continue;
			}
			groups.add(g);
		}

		return groups;
	}

	public static void notifyDataSetChange(){
		// Records the refresh under the key "group_contacts" before the fragment, if one is
		// showing, is told to redraw.
		new LastModifiedUtil().setLastModifiedTime("group_contacts");
		if(GroupContactsFragment.getInstance() != null){
			GroupContactsFragment.getInstance().notifyDataChange();
		}
	}

	/**
	 * One currentTimeMillis value marks every row written in this pass. Rows in CONTACTS, GROUPS
	 * and CG_REL with any other mark are then deleted. For example, with flag 5000, rows left from
	 * a pass marked 4000 are removed. An empty list therefore clears all groups and relations, and
	 * every contact except the current user.
	 */
	public static void updateLocalSqlite(List<Groups> groupList) {
		long flag = System.currentTimeMillis();
		updateLocalGroups(groupList, flag);
		updateLocalGroupContacts(groupList, flag);

		SQLiteDatabase db = VelvivoApp.getInstance().getDaoSession().getDatabase();
		// The deletes run after both updates so the freshly stamped rows survive. The flag is
		// compared as text in the where argument.
		db.delete("CONTACTS", "LAST_MODIFY_TIME !=?", new String[]{String.valueOf(flag)});
		db.delete("GROUPS", "UPDATE_FLAG !=?", new String[]{String.valueOf(flag)});
		db.delete("CG_REL", "UPDATE_FLAG !=?", new String[]{String.valueOf(flag)});
		// Channel subscription starts only after the group tables hold the final set.
		new SubscribeGroupChannelTask(VelvivoApp.getInstance()).execute();
	}

	public static void updateLocalGroups(List<Groups> groupList, long flag) {
		if (groupList != null && groupList.size() > 0) {
			for (Groups g : groupList) {
				// Stamping the list first lets the later UPDATE_FLAG delete keep exactly these
				// groups.
				g.setUpdateFlag(flag);
			}

			// insertOrReplaceInTx writes the whole list in one transaction, replacing rows with
			// the same key.
			VelvivoApp.getInstance().getDaoSession().getGroupsDao().insertOrReplaceInTx(groupList);
		}
	}

	/**
	 * For each group, stamps its contacts and builds one CgRel per contact that links the user id,
	 * the group id and the contact's type in that group.
	 */
	public static void updateLocalGroupContacts(List<Groups> groupList, long flag) {
		try {
			for (Groups group : groupList) {
				List<Contacts> contacts = group.getContactMembers();
				if (contacts != null) {
					List<CgRel> rels = new ArrayList<CgRel>();

					for (Contacts c : contacts) {
						// Contacts with user id 0 get no relation row and no stamp, but they are
						// still passed to insertOrReplaceInTx with the rest of the list.
						if (c.getUniqueId().longValue() != 0) {
							c.setLastModifyTime(flag);
							CgRel r = new CgRel(null, c.getUniqueId(), group.getId(), c.getTypeInGroup(), flag);
							rels.add(r);
						}
					}

					// Relations are saved before their contacts; both carry the same flag, so both
					// survive the sweep in updateLocalSqlite.
					GroupDBHelper.createContactsGroupRels(rels);
					VelvivoApp.getInstance().getDaoSession().getContactsDao().insertOrReplaceInTx(contacts);
				}
			}
			
			// The current user's row is re-stamped even when no group lists them, so the CONTACTS
			// sweep never deletes it.
			Contacts self = VelvivoApp.getInstance().getDaoSession().getContactsDao().load(VelvivoApp.getCurrentUserId());
			if(self != null){
				self.setLastModifyTime(flag);
				VelvivoApp.getInstance().getDaoSession().getContactsDao().update(self);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses and stores a single user. It returns null when fastjson yields null. If parsing
	 * throws, it returns the empty Contacts created at the start; if the insert throws, it returns
	 * the parsed but unsaved contact.
	 */
	public static Contacts parseUserInfo(JSONObject response, ContactsDao contactsDao){
		Contacts contactTemp = new Contacts();
		try{
			contactTemp = JSON.parseObject(response.toString(), Contacts.class);
			if(contactTemp == null){
				contactTemp = null;
			}else{
				contactTemp.setMemberOf(VelvivoApp.getCurrentUser());
				contactTemp.setRelationShow(contactTemp.getUserName());
				contactsDao.insertOrReplace(contactTemp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return contactTemp;
	}

	/**
	 * Parses one show and returns it once stored, or null when fastjson yields null or the status
	 * marks it removed. A JSONException from a missing "attachments" or "share" key propagates to
	 * the caller.
	 */
	public static Babyshow parseBabyshowObject(JSONObject babyshowJSON) throws JSONException{
		Babyshow showTemp;
		DaoSession session = VelvivoApp.getInstance().getDaoSession();
		ShowAttachmentDao showAttachmentDao  = session.getShowAttachmentDao();
		BabyshowDao showDao = session.getBabyshowDao();
		LikesDao likesDao = session.getLikesDao();
		ReplyDao replyDao = session.getReplyDao();
		
		showTemp = JSON.parseObject(babyshowJSON.toString(), Babyshow.class);
		if(showTemp == null){
			showTemp = null;
		}else{
			// Any non-zero status means the show is gone: its row is deleted by id and null is
			// returned.
			if(showTemp.getStatus() != 0){
				QueryBuilder<Babyshow> showQB = showDao.queryBuilder();
				showQB.where(BabyshowDao.Properties.Id.eq(showTemp.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
				showTemp = null;
			}else{
				showTemp.setMemberOf(VelvivoApp.getCurrentUser());
				// Shows posted by someone else take the poster's display name from ContactsCache
				// when the poster is cached.
				if(showTemp.getPostUserid().intValue() != (int) VelvivoApp.getCurrentUserId()){
					Contacts c = ContactsCache.get(showTemp.getPostUserid().intValue());
					if(c != null){
						showTemp.setPostUsername(c.getRelationShow());
					}
				}

				QueryBuilder<Babyshow> qbBabyshow = showDao.queryBuilder();
				// A stored copy is matched by poster and SameFlag, not by id, so a repost with a
				// new id still replaces it. greenDAO's unique() returns null when nothing matches.
				Babyshow existBabyshow = qbBabyshow.where(
						BabyshowDao.Properties.PostUserid.eq(showTemp.getPostUserid()), 
						BabyshowDao.Properties.SameFlag.eq(showTemp.getSameFlag())).unique();
				
				// The old copy's attachments are removed under its own id; the new ones are
				// written under the new show id below.
				if(existBabyshow != null){
					QueryBuilder<ShowAttachment> qb = showAttachmentDao.queryBuilder();
					DeleteQuery<ShowAttachment> deleteDq2 = qb.where(ShowAttachmentDao.Properties.ShowId.eq(existBabyshow.getId())).buildDelete();
					deleteDq2.executeDeleteWithoutDetachingEntities();
				}
				String attachmentString = babyshowJSON.getString("attachments");
				// A JSON null in "attachments" reads as the text "null" and means there are none
				// to store.
				if(!attachmentString.equals("null")){
					JSONArray attachments = babyshowJSON.getJSONArray("attachments");
					for(int j = 0; j < attachments.length(); j++){
						JSONObject attachmentJSON = attachments.getJSONObject(j);
						ShowAttachment sa = JSON.parseObject(attachmentJSON.toString(), ShowAttachment.class);
						if(sa != null){
							sa.setIsPic(true);
							sa.setShowId(showTemp.getId());
							showAttachmentDao.insertOrReplace(sa);
						}
					}
				}

				List<Groups> groups = showTemp.getGroups();
				if(groups != null){				
					if(groups !=null && groups.size() > 0){
						// Groups are sorted with GroupIdComparator, then ids and labels are joined
						// with commas. For example, groups 3 named A and 7 named B give "3,7" and
						// "A,B".
						Collections.sort(groups, new GroupIdComparator());
						StringBuilder sb1 = new StringBuilder();
						StringBuilder sb2 = new StringBuilder();
						for(int i = 0; i<groups.size(); i++){
							sb1.append(groups.get(i).getId());
							// A group of type "F", in any letter case, is labelled with a fixed
							// string instead of its own name.
							if(groups.get(i).getGroupType().toUpperCase().equals("F"))
								sb2.append("\u6211\u7684\u4eb2\u53cb");
							else
								sb2.append(groups.get(i).getName());
							if(i < groups.size()-1){
								sb1.append(",");
								sb2.append(",");
							}
						}
						showTemp.setGroupIds(sb1.toString());
						showTemp.setGroupName(sb2.toString());
					}
				}
				// The old row is deleted before the insert because its id may differ from the new
				// one, and insertOrReplace would then leave both rows.
				if(existBabyshow != null){
					showDao.delete(existBabyshow);
				}
				showDao.insertOrReplace(showTemp);
				
				// The share is stored only when none exists yet for this show id and type; an
				// existing share is left unchanged.
				String shareString = babyshowJSON.getString("share");
				if(!shareString.equals("null")){
					Share share = JSON.parseObject(shareString, Share.class);
					Share s = session.getShareDao().queryBuilder().where(ShareDao.Properties.RelationId.eq(showTemp.getId()),
							ShareDao.Properties.Type.eq(showTemp.getType())).unique();
				
					if(s == null){
						session.getShareDao().insertOrReplace(share);
					}
				}
						
				// Likes from other users take the liker's name from ContactsCache; all likes are
				// written in one transaction.
				if(showTemp.getLikes() != null && showTemp.getLikes().size() > 0){
					List<Likes> likes = showTemp.getLikes();
					for(Likes l : likes){
						l.setMemberOf(VelvivoApp.getCurrentUser());
						if(l.getLikeUserid().intValue() != (int) VelvivoApp.getCurrentUserId()){
							Contacts c = ContactsCache.get(l.getLikeUserid().intValue());
							if(c != null){
								l.setLikeUsername(c.getRelationShow());
							}
						}
					}
					likesDao.insertOrReplaceInTx(likes);
				}
				if(showTemp.getReplys() != null && showTemp.getReplys().size() > 0){
					List<Reply> replys = showTemp.getReplys();
					for(Reply r : replys){
						r.setMemberOf(VelvivoApp.getCurrentUser());
						// The replier's name is looked up for every reply, including the current
						// user's own.
						Contacts c = ContactsCache.get(r.getReplyUserid().intValue());
						if(c != null){
							r.setReplyUsername(c.getRelationShow());
						}
						// An at-user id of zero or less means the reply addresses no one, so no
						// name is looked up.
						if(r.getAtUserid().intValue() > 0){
							c = ContactsCache.get(r.getAtUserid().intValue());
							if(c != null){
								r.setAtUsername(c.getRelationShow());
							}
						}
					}
					replyDao.insertOrReplaceInTx(replys);
				}		
			}
		}

		return showTemp;
	}

	/**
	 * Parses one feed item and returns it. Unlike parseBabyshowObject, it returns the parsed
	 * object even when it was deleted. loadType 1 always marks the item unread.
	 */
	public static IndexShow parseIndexShowObject(JSONObject showJSON, int loadType) throws JSONException{
		IndexShow showTemp;
		DaoSession session = VelvivoApp.getInstance().getDaoSession();
		IndexShowAttachmentDao showAttachmentDao  = session.getIndexShowAttachmentDao();
		IndexShowDao showDao = session.getIndexShowDao();
		
		showTemp = JSON.parseObject(showJSON.toString(), IndexShow.class);
		if(showTemp == null){
			showTemp = null;
		}else{
			// Only status -1 deletes; other non-zero statuses are stored like status 0.
			if(showTemp.getStatus() == -1){
				QueryBuilder<IndexShow> showQB = showDao.queryBuilder();
				showQB.where(IndexShowDao.Properties.Id.eq(showTemp.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
			}else{
				showTemp.setMemberOf(VelvivoApp.getCurrentUser());
				// The participants value is kept as its raw JSON text; a missing key throws
				// JSONException to the caller.
				String participants = showJSON.getString("showParticipants");
				showTemp.setParticipants(participants);

				if(showTemp.getPostUserid().intValue() != (int) VelvivoApp.getCurrentUserId()){
					Contacts c = ContactsCache.get(showTemp.getPostUserid().intValue());
					if(c != null){
						showTemp.setPostUsername(c.getRelationShow());
					}
				}

				QueryBuilder<IndexShow> qbIndexShow = showDao.queryBuilder();
				// An earlier copy is matched by MainBabyshowId, so an entry for the same main show
				// with a new id replaces the old one.
				IndexShow existIndexShow = qbIndexShow.where(IndexShowDao.Properties.MainBabyshowId.eq(showTemp.getMainBabyshowId())).unique();

				QueryBuilder<IndexShowAttachment> qb = showAttachmentDao.queryBuilder();
				// Attachments already stored under the new id are cleared first, so parsing the
				// same item twice does not duplicate them.
				DeleteQuery<IndexShowAttachment> deleteDq = qb.where(IndexShowAttachmentDao.Properties.IndexId.eq(showTemp.getId())).buildDelete();
				deleteDq.executeDeleteWithoutDetachingEntities();

				if(existIndexShow != null){
					// fresh builder, where() conditions accumulate on an existing one
					QueryBuilder<IndexShowAttachment> existQb = showAttachmentDao.queryBuilder();
					DeleteQuery<IndexShowAttachment> deleteDq2 = existQb.where(IndexShowAttachmentDao.Properties.IndexId.eq(existIndexShow.getId())).buildDelete();
					deleteDq2.executeDeleteWithoutDetachingEntities();
				}
				String attachmentString = showJSON.getString("attachments");
				if(!attachmentString.equals("null")){
					List<IndexShowAttachment> isas = new ArrayList<>();
					JSONArray attachments = showJSON.getJSONArray("attachments");
					for(int j = 0; j < attachments.length(); j++){
						JSONObject attachmentJSON = attachments.getJSONObject(j);
						IndexShowAttachment sa = JSON.parseObject(attachmentJSON.toString(), IndexShowAttachment.class);
						if(sa != null){
							sa.setIsPic(true);
							sa.setIndexId(showTemp.getId());
							showAttachmentDao.insertOrReplace(sa);
							isas.add(sa);
						}
					}
					// The stored attachments also go on the returned object, so callers can show
					// them without reloading.
					showTemp.setIndexShowAttachmentList(isas);
				}

				if(existIndexShow != null){
					showDao.delete(existIndexShow);
				}
				// Only type 0 items get an unread time, set to the post time in milliseconds. A
				// first-seen item gets it when the app asks for unread updates; loadType 1 sets it
				// regardless.
				if(showTemp.getType() == 0){
					if(existIndexShow == null && VelvivoApp.getInstance().isNeedUpdateUnread()){
						showTemp.setUnreadTime(showTemp.getPostTime().getTime());
					}
					if(loadType == 1){
						showTemp.setUnreadTime(showTemp.getPostTime().getTime());
					}
				}

				List<Groups> initiateGroups = showTemp.getGroups();
				if(initiateGroups !=null && initiateGroups.size() > 0){
					Collections.sort(initiateGroups, new GroupIdComparator());
					StringBuilder sb1 = new StringBuilder();
					StringBuilder sb2 = new StringBuilder();
					for(int i = 0; i<initiateGroups.size(); i++){
						sb1.append(initiateGroups.get(i).getId());
						if(initiateGroups.get(i).getGroupType().toUpperCase().equals("F"))
							sb2.append("\u6211\u7684\u4eb2\u53cb");
						else
							sb2.append(initiateGroups.get(i).getName());
						if(i < initiateGroups.size()-1){
							sb1.append(",");
							sb2.append(",");
						}
					}
					showTemp.setInitiateGroupIds(sb1.toString());
					showTemp.setInitiateGroupNames(sb2.toString());
				}

				showDao.insertOrReplace(showTemp);

				// The show is already stored by this point, so a missing "share" key is only
				// logged and the item is still returned.
				try{
					String shareString = showJSON.getString("share");
					if(!shareString.equals("null")){
						IndexShare share = JSON.parseObject(shareString, IndexShare.class);
						share.setIndexId(showTemp.getId());
						IndexShareDao indexShareDao = session.getIndexShareDao();

						indexShareDao.insertOrReplace(share);
						showTemp.setIndexShare(share);
					}
				}catch(JSONException ex){
					ex.printStackTrace();
				}
			}
		}

		return showTemp;
	}
	
	/**
	 * Parses one notice and returns it. Status -1 deletes the row by id, but the parsed notice is
	 * still returned. A missing "attachments" or "share" key throws JSONException to the caller.
	 */
	public static Notice parseNoticeObject(JSONObject noticeJSON) throws JSONException{
		Notice noticeTemp;
		DaoSession session = VelvivoApp.getInstance().getDaoSession();
		NoticeAttachmentDao noticeAttachmentDao  = session.getNoticeAttachmentDao();
		NoticeDao noticeDao = session.getNoticeDao();
		LikesDao likesDao = session.getLikesDao();
		ReplyDao replyDao = session.getReplyDao();
		
		noticeTemp = JSON.parseObject(noticeJSON.toString(), Notice.class);
		if(noticeTemp == null){
			noticeTemp = null;
		}else{
			if(noticeTemp.getStatus() == -1){
				QueryBuilder<Notice> noticeQB = noticeDao.queryBuilder();
				noticeQB.where(NoticeDao.Properties.Id.eq(noticeTemp.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
			}else{
				noticeTemp.setMemberOf(VelvivoApp.getCurrentUser());
				
				if(noticeTemp.getPostUserid().intValue() != (int) VelvivoApp.getCurrentUserId()){
					Contacts c = ContactsCache.get(noticeTemp.getPostUserid().intValue());
					if(c != null){
						noticeTemp.setPostUsername(c.getRelationShow());
					}
				}
				
				List<Groups> groups = noticeTemp.getGroups();
				if(groups !=null && groups.size() > 0){
					Collections.sort(groups, new GroupIdComparator());
					StringBuilder sb1 = new StringBuilder();
					StringBuilder sb2 = new StringBuilder();
					// Unlike shows, notice group labels always use the group name, with no fixed
					// label for type "F".
					for(int i = 0; i<groups.size(); i++){
						sb1.append(groups.get(i).getId());
						sb2.append(groups.get(i).getName());
						if(i < groups.size()-1){
							sb1.append(",");
							sb2.append(",");
						}
					}
					noticeTemp.setGroupIds(sb1.toString());
					noticeTemp.setGroupNames(sb2.toString());
				}

				QueryBuilder<Notice> qbNotice = noticeDao.queryBuilder();
				// An earlier copy is matched by poster and SameFlag, as with shows; its
				// attachments are removed and the row is replaced below.
				Notice existNotice = qbNotice.where(
						NoticeDao.Properties.PostUserid.eq(noticeTemp.getPostUserid()), NoticeDao.Properties.SameFlag.eq(noticeTemp.getSameFlag())).unique();

				if(existNotice != null){
					QueryBuilder<NoticeAttachment> qb = noticeAttachmentDao.queryBuilder();
					DeleteQuery<NoticeAttachment> deleteDq = qb.where(NoticeAttachmentDao.Properties.NoticeId.eq(existNotice.getId())).buildDelete();
					deleteDq.executeDeleteWithoutDetachingEntities();
				}
				
				String attachmentString = noticeJSON.getString("attachments");
				if(!attachmentString.equals("null")){
					JSONArray attachments = noticeJSON.getJSONArray("attachments");
					for(int j = 0; j < attachments.length(); j++){
						JSONObject attachmentJSON = attachments.getJSONObject(j);
						NoticeAttachment na = JSON.parseObject(attachmentJSON.toString(), NoticeAttachment.class);
						if(na != null){
							na.setNoticeId(noticeTemp.getId());
							// An "isImage" value of 0 marks the attachment as a picture; any other
							// value marks it as not a picture.
							na.setIsPic(attachmentJSON.getInt("isImage") == 0);
							noticeAttachmentDao.insertOrReplace(na);
						}
					}
				}
				
				if(existNotice != null){
					noticeDao.delete(existNotice);					
				}
				noticeDao.insertOrReplace(noticeTemp);

				String shareString = noticeJSON.getString("share");
				if(!shareString.equals("null")){
					Share share = JSON.parseObject(shareString, Share.class);
					Share s = session.getShareDao().queryBuilder().where(ShareDao.Properties.RelationId.eq(noticeTemp.getId()),
							ShareDao.Properties.Type.eq(noticeTemp.getType())).unique();
				
					if(s == null){
						session.getShareDao().insertOrReplace(share);
					}
				}
				
				if(noticeTemp.getLikes() != null && noticeTemp.getLikes().size() > 0){
					List<Likes> likes = noticeTemp.getLikes();
					for(Likes l : likes){
						l.setMemberOf(VelvivoApp.getCurrentUser());
						
						if(l.getLikeUserid().intValue() != (int) VelvivoApp.getCurrentUserId()){
							Contacts c = ContactsCache.get(l.getLikeUserid().intValue());
							if(c != null){
								l.setLikeUsername(c.getRelationShow());
							}
						}
					}
					likesDao.insertOrReplaceInTx(likes);
				}
				
				if(noticeTemp.getReplys() != null && noticeTemp.getReplys().size() > 0){
					List<Reply> replys = noticeTemp.getReplys();
					for(Reply r : replys){
						r.setMemberOf(VelvivoApp.getCurrentUser());
						Contacts c = ContactsCache.get(r.getReplyUserid().intValue());
						if(c != null){
							r.setReplyUsername(c.getRelationShow());
						}
						if(r.getAtUserid().intValue() > 0){
							c = ContactsCache.get(r.getAtUserid().intValue());
							if(c != null){
								r.setAtUsername(c.getRelationShow());
							}
						}
					}
					replyDao.insertOrReplaceInTx(replys);
				}
			}

		}
		
		return noticeTemp;
	}
	
	/**
	 * Applies a batch of reply changes of one type: any non-zero status deletes the reply by id,
	 * and the rest are tagged with the type, given names from ContactsCache and upserted one by
	 * one.
	 */
	public static void parseSubjectReplyObject(JSONArray replysArray, int type) throws JSONException{
		ReplyDao replyDao = VelvivoApp.getInstance().getDaoSession().getReplyDao();
		
		for(int j = 0; j < replysArray.length(); j++){
			JSONObject replyJSON = replysArray.getJSONObject(j);
			Reply r = JSON.parseObject(replyJSON.toString(), Reply.class);
			if(r != null){
				if(r.getStatus() != 0){
					QueryBuilder<Reply> likesQB = replyDao.queryBuilder();
					likesQB.where(ReplyDao.Properties.Id.eq(r.getId())).buildDelete().executeDeleteWithoutDetachingEntities();					
				}else{
					r.setType(type);
					
					r.setMemberOf(VelvivoApp.getCurrentUser());
					Contacts c = ContactsCache.get(r.getReplyUserid().intValue());
					if(c != null){
						r.setReplyUsername(c.getRelationShow());
					}
					if(r.getAtUserid().intValue() > 0){
						c = ContactsCache.get(r.getAtUserid().intValue());
						if(c != null){
							r.setAtUsername(c.getRelationShow());
						}
					}
					
					replyDao.insertOrReplace(r);
				}
			}
		}
	}

	/**
	 * Applies a batch of like changes the same way: non-zero status deletes by id; otherwise the
	 * like is tagged with the type, named when the liker is another cached user, and upserted.
	 */
	public static void parseSubjectLikesObject(JSONArray likesArray, int type) throws JSONException {
		LikesDao likesDao = VelvivoApp.getInstance().getDaoSession().getLikesDao();

		for(int j = 0; j < likesArray.length(); j++){
			JSONObject likesJSON = likesArray.getJSONObject(j);
			Likes l = JSON.parseObject(likesJSON.toString(), Likes.class);
			if(l != null){
				if(l.getStatus() != 0){
					QueryBuilder<Likes> likesQB = likesDao.queryBuilder();
					likesQB.where(LikesDao.Properties.Id.eq(l.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
				}else{
					l.setType(type);
					
					l.setMemberOf(VelvivoApp.getCurrentUser());
					
					if(l.getLikeUserid().intValue() != (int) VelvivoApp.getCurrentUserId()){
						Contacts c = ContactsCache.get(l.getLikeUserid().intValue());
						if(c != null){
							l.setLikeUsername(c.getRelationShow());
						}
					}

					likesDao.insertOrReplace(l);
				}
			}
		}
	}

	public static List<PublicAccount> parsePublicAccount(JSONArray array){
		// Each account is stored through PublicAccountDBHelper as it is parsed. A JSONException
		// stops the loop, and the list holds only the accounts before the bad element, all of them
		// already stored.
		List<PublicAccount> accounts = new ArrayList<>(array.length());
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				PublicAccount a = JSON.parseObject(o.toString(), PublicAccount.class);
				accounts.add(a);
				PublicAccountDBHelper.insertOrUpdateAccount(a);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return accounts;
	}

	public static List<Course> parseCourse(JSONArray array, Date begin, Date end){
		List<Course> courses = new ArrayList<>(array.length());
		try {
			// Lessons in the begin to end range are deleted before any course is stored, so a
			// failure part way leaves that range without the remaining courses.
			LessonDBHelper.deleteLessonInDate(begin, end);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Course c = JSON.parseObject(o.toString(), Course.class);
				courses.add(c);
				CourseDBHelper.insertOrReplace(c);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return courses;
	}

	/**
	 * Work runs on a new thread and the method returns at once, so callers cannot tell when the
	 * tables are filled.
	 */
	public static void parseStudentClass(final JSONArray array){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				List<StudentClass> lst = new ArrayList<>(array.length());
				try {
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						StudentClass sc = JSON.parseObject(o.toString(), StudentClass.class);
						// Each class also records a teacher-class relation for the current user
						// before the class itself is stored.
						TeacherClassRel rel = new TeacherClassRel(VelvivoApp.getCurrentUserId(), sc.getClassId());
						TeacherClassRelDBHelper.create(rel);
						StudentClassDBHelper.insertOrReplace(sc);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Each record is stored before it joins the returned list; a JSONException returns the records
	 * parsed so far.
	 */
	public static List<Attendance> parseAttendance(JSONArray array){
		List<Attendance> as = new ArrayList<>(array.length());
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Attendance a = JSON.parseObject(o.toString(), Attendance.class);
				AttendanceDBHelper.insertOrReplace(a);
				as.add(a);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return as;
	}

	/**
	 * Stores each message and returns how many were neither reported as stored by
	 * DecidedMessageDBHelper.insertOrUpdate nor in status 2.
	 */
	public static int parseDecidedMessage(com.alibaba.fastjson.JSONArray array){
		int result = 0;
		for (int i = 0; i < array.size(); i++) {
			com.alibaba.fastjson.JSONObject o = array.getJSONObject(i);
			DecidedMessage message = JSON.parseObject(o.toString(), DecidedMessage.class);
			// The nested student's id is copied into a plain field so the stored row keeps it.
			if(message.getUndecidedStudent() != null)
				message.setUndecidedStudentId(message.getUndecidedStudent().getUniqueId());
			if(message.getSameNameStudents() != null && message.getSameNameStudents().size() > 0){
				StringBuilder sb = new StringBuilder();
				for(Student s : message.getSameNameStudents()){
					sb.append(s.getUniqueId()).append(",");
				}
				// Trims the trailing comma. For example, ids 11 and 12 build "11,12," and become
				// "11,12". The size check above keeps the length from going below zero.
				sb.setLength(sb.length() - 1);
				message.setSameNameStudentIds(sb.toString());
			}
			if(!DecidedMessageDBHelper.insertOrUpdate(message) && message.getStatus() != 2){
				result ++;
			}
		}

		return result;
	}

	/**
	 * Single-object form of the batch method: it prepares the same id fields and stores the
	 * message, ignoring the result of insertOrUpdate, then returns the message.
	 */
	public static DecidedMessage parseDecidedMessage(JSONObject o){
		DecidedMessage message = JSON.parseObject(o.toString(), DecidedMessage.class);
		if(message.getUndecidedStudent() != null)
			message.setUndecidedStudentId(message.getUndecidedStudent().getUniqueId());
		if(message.getSameNameStudents() != null && message.getSameNameStudents().size() > 0){
			StringBuilder sb = new StringBuilder();
			for(Student s : message.getSameNameStudents()){
				sb.append(s.getUniqueId()).append(",");
			}
			sb.setLength(sb.length() - 1);
			message.setSameNameStudentIds(sb.toString());
		}

		DecidedMessageDBHelper.insertOrUpdate(message);
		return message;
	}
	
	/**
	 * Carries a contact's new name and avatar to an existing conversation. doInBackground does
	 * nothing, so all work happens in onPostExecute, which AsyncTask runs on the main thread.
	 */
	static class UpdateConversationNameAndAvatar extends AsyncTask<Void, Void, Void>{
		private Conversation message;
		private boolean isChangeAvatar;
		
		public UpdateConversationNameAndAvatar(Conversation message, boolean isChangeAvatar){
			this.message = message;
			this.isChangeAvatar = isChangeAvatar;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Nothing is done when both the new avatar and the new name are empty or "null".
			if(StringUtil.isEmptyOrCharNull(message.getAvatar()) && StringUtil.isEmptyOrCharNull(message.getName()))
				return;
			try {
				Conversation rm = ConversationDBHelper.getConversation(message.getChatId());
				if(rm != null){
					// An update happens only when the stored name is non-empty and differs, or
					// when the new avatar is non-empty and differs from the stored one.
					if((!StringUtil.isEmptyOrCharNull(rm.getName()) && !rm.getName().equals(message.getName()))
							|| (!StringUtil.isEmptyOrCharNull(message.getAvatar()) && !message.getAvatar().equals(rm.getAvatar()))){
						
						// Both fields are overwritten together, even when only one of them
						// changed.
						rm.setName(message.getName());
						rm.setAvatar(message.getAvatar());
						ConversationDBHelper.saveConversation(rm);
						
						if(ConversationFragment.getInstance() != null){
							// The chat type is set to 1 only on the copy sent to
							// ConversationFragment; the saved conversation keeps its own type.
							message.setChatType(1);
							ConversationFragment.getInstance().updateNameAndAvatar(message);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
	}
}
