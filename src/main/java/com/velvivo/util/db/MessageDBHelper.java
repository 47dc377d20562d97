/*
 * Reads and writes chat messages in the local database, doing writes on AsyncTask background
 * threads. Messages are matched either by their local key msgid or by objectId.
 * saveOrUpdateMessage and updateMessage copy a found key onto the incoming object before updating.
 * Status changes go through a direct SQL update on the message table rather than through the DAO.
 */
package com.velvivo.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.velvivo.VelvivoApp;
import com.velvivo.adapter.photoview.ImageDetailBean;
import com.velvivo.dao.Message;
import com.velvivo.dao.MessageDao;
import com.velvivo.util.DateUtils;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class MessageDBHelper {

	/**
	 * Collects the type 2 messages of one chat owned by the current user id. Each message's
	 * content becomes the url and its chat time is formatted for display. Returns an empty list
	 * when none exist.
	 */
	public static ArrayList<ImageDetailBean> findAllConversationImage(
			String conversationId) {
		ArrayList<ImageDetailBean> idbs = new ArrayList<ImageDetailBean>();
		QueryBuilder<Message> mqb = VelvivoApp.getInstance().getDaoSession()
				.getMessageDao().queryBuilder();
		mqb.where(MessageDao.Properties.ChatId.eq(conversationId),
				MessageDao.Properties.Type.eq(2), 
				MessageDao.Properties.Owner.eq(VelvivoApp.getCurrentUserId()));
		List<Message> ms = mqb.list();
		if (ms != null && ms.size() > 0) {
			for (Message m : ms) {
				ImageDetailBean idb = new ImageDetailBean();
				idb.setUrl(m.getContent());
				idb.setPostTime(DateUtils.toDisplayTime(m.getChatTime()));
				idbs.add(idb);
			}
		}
		return idbs;
	}
	
	//保存或者更新
	public static void saveOrUpdateMessage(final Message message){
		if(message == null ||  StringUtil.isEmptyOrCharNull(message.getObjectId()))
			return ;
		// The write runs off the calling thread, so the call returns before the row is stored and
		// msgid is not yet set when it returns.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				QueryBuilder<Message> mqb = VelvivoApp.getInstance().getDaoSession()
						.getMessageDao().queryBuilder();
				mqb.where(MessageDao.Properties.ObjectId.eq(message.getObjectId()));
				try {
					// unique throws when more than one row shares the objectId; that and any other
					// failure is only printed.
					Message m = mqb.unique();
					if (m!=null){
						message.setMsgid(m.getMsgid());
						VelvivoApp.getInstance().getDaoSession().getMessageDao().update(message);
					}else{
						// insert returns the new row id, which is stored back so later updates of
						// this object reach the same row.
						long msgid = VelvivoApp.getInstance().getDaoSession().getMessageDao().insert(message);
						message.setMsgid(msgid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

    /**
     * 把对话中新消息(status = 1)的状态改为指定状态
     * @param status
     * @param chatId
     */
    public static void changeFriendMessageStatus(final int status, final String chatId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Opens the database file by name instead of using the DAO session, and closes it
                // after the update.
                SQLiteDatabase db = VelvivoApp.getInstance().openOrCreateDatabase("babyzone-db", Context.MODE_PRIVATE, null);
                ContentValues cv = new ContentValues(1);
                cv.put("status", status);
                // Only rows of this chat and owner whose status is currently 1 change, so a
                // repeated call for the same chat changes nothing more.
                db.update(VelvivoApp.getInstance().getDaoSession().getMessageDao().getTablename(), cv,
                        "chat_id = ? and owner=? and status = 1",
                        new String[]{chatId, String.valueOf(VelvivoApp.getCurrentUserId())});
                db.close();
                return null;
            }
        }.execute();
    }
	
	public static void updateMessage(final Message message){
		// Nothing can be matched without a msgid or an objectId, so the call is dropped; a msgid
		// of 0 counts as missing.
		if ((message.getMsgid()==null||message.getMsgid()==0L) && StringUtil.isEmptyOrCharNull(message.getObjectId())){
			return ;
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Without a key the row is looked up by objectId. If no row exists the update is
				// skipped and nothing is inserted.
				if (message.getMsgid()==null||message.getMsgid()==0L){
					Message m = findMessage(message.getObjectId());
					if (m == null) {
						return null;
					}
					message.setMsgid(m.getMsgid());
					VelvivoApp.getInstance().getDaoSession().getMessageDao().update(message);
				}else{
					VelvivoApp.getInstance().getDaoSession().getMessageDao().update(message);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Runs on the calling thread. Returns null when no row has this objectId and throws when
	 * several do.
	 */
	public static Message findMessage(String objectId){
		QueryBuilder<Message> mqb = VelvivoApp.getInstance().getDaoSession()
				.getMessageDao().queryBuilder();
		mqb.where(MessageDao.Properties.ObjectId.eq(objectId));
		return mqb.unique();
	}
}
