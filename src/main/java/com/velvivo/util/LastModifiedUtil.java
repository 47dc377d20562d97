/*
 * Keeps one timestamp per user and key in the local database and sends it as a "LastModified"
 * request header. getLastModified looks up the row for the current user and key and stores it,
 * with its DAO, in the shared fields lastModified and lastModifiedDao. putLastModifiedTime and
 * both setters call it first and then read those fields, so they always act on the row it just
 * loaded. When no current user is set, no lookup runs and getLastModified returns null.
 */
package com.velvivo.util;

import com.loopj.android.http.highversion.AsyncHttpClient;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.LastModified;
import com.velvivo.dao.LastModifiedDao;

import de.greenrobot.dao.query.QueryBuilder;

public class LastModifiedUtil {
	private LastModified lastModified;
	private LastModifiedDao lastModifiedDao;
	private DaoSession daoSession;

	/**
	 * Adds the header only when a row exists for this user and key. The client passed in is
	 * returned, so the call can be chained.
	 */
	public AsyncHttpClient putLastModifiedTime(AsyncHttpClient httpClient,String key){
		getLastModified(key);
		if(lastModified!=null){
			String time = lastModified.getModifiedTime();
			httpClient.addHeader("LastModified", time);
		}
		return httpClient;
	}
	public void setLastModifiedTime(String key){
		if(!StringUtil.isEmptyOrCharNull(VelvivoApp.getCurrentUser())){
			getLastModified(key);
			if(lastModified==null){
				// The first save for a key passes a null id so the DAO assigns one. The time is
				// the current epoch milliseconds stored as a string, and the row is tied to the
				// current user.
				lastModified = new LastModified(null, String.valueOf(System.currentTimeMillis()), key, VelvivoApp.getCurrentUser());
			}else{
				lastModified.setModifiedTime(String.valueOf(System.currentTimeMillis()));
			}
			lastModifiedDao.insertOrReplace(lastModified);
		}
	}
	
	public void setLastModifiedTime(String key,String lastModifiedTime){
		getLastModified(key);
		if(lastModified==null){
			lastModified = new LastModified(null, lastModifiedTime, key, VelvivoApp.getCurrentUser());
		}else{
			lastModified.setModifiedTime(lastModifiedTime);
		}
		lastModifiedDao.insertOrReplace(lastModified);
	}
	
	public String getLastModified(String key){
		String s = null;
		if(!StringUtil.isEmptyOrCharNull(VelvivoApp.getCurrentUser())){
			daoSession = VelvivoApp.getInstance().getDaoSession();
			lastModifiedDao = daoSession.getLastModifiedDao();
			QueryBuilder<LastModified> lastModifiedQb = lastModifiedDao.queryBuilder();
			// Both user and key must match, so each user keeps separate times for the same key.
			// unique() returns null when no row matches.
			lastModifiedQb.where(LastModifiedDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),LastModifiedDao.Properties.ModifiedKey.eq(key));
			lastModified = lastModifiedQb.unique();
			s = lastModified==null?null:lastModified.getModifiedTime();
		}
		return s;
	}
	
}
