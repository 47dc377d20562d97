/*
 * Builds the local home feed from stored index posts, and also looks up unsent shows and deletes
 * posts. initLocalData queries one page of the current user's posts. It then joins each post with
 * its share row and with the poster's name and picture from the contacts cache.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.IndexShare;
import com.velvivo.dao.IndexShareDao;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowDao;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IndexShowDBHelper {

	/*
	 * 初始化本地数据
	 */
	public static List<IndexShow> initLocalData(int inversion,
			long nextPostTime, List<String> studentGroups) {
		List<IndexShow> localData = new ArrayList<IndexShow>();
		IndexShowDao indexShowDao = VelvivoApp.getInstance().getDaoSession()
				.getIndexShowDao();
		List<IndexShare> shares = new ArrayList<IndexShare>();
		QueryBuilder<IndexShow> isqb = indexShowDao.queryBuilder();
		isqb.where(
				IndexShowDao.Properties.MemberOf.eq(VelvivoApp
						.getCurrentUser()),
				IndexShowDao.Properties.Type
						.eq(1),
				IndexShowDao.Properties.Status
						.eq(0));
		// Each group id yields four patterns on the comma-separated InitiateGroupIds column. Id 7
		// matches "3,7,9", "3,7", "7" and "7,9", while "17" and "3,70" match none. All patterns
		// are ORed into one condition, which is ANDed with the filters above.
		if (studentGroups != null && studentGroups.size() > 0) {
			WhereCondition[] cs = new WhereCondition[studentGroups.size() * 4];
			int j = 0;
			for (int i = 0; i < studentGroups.size(); i++) {
				cs[j++] = IndexShowDao.Properties.InitiateGroupIds
						.like("%," + studentGroups.get(i) + ",%");
				cs[j++] = IndexShowDao.Properties.InitiateGroupIds
						.like("%," + studentGroups.get(i));
				cs[j++] = IndexShowDao.Properties.InitiateGroupIds.eq(studentGroups.get(i));
				cs[j++] = IndexShowDao.Properties.InitiateGroupIds
						.like(studentGroups.get(i) + ",%");
			}
			// whereOr takes two leading conditions, so the first two are passed separately and
			// again inside the array. Repeating them inside an OR does not change which rows
			// match.
			isqb.whereOr(cs[0], cs[1], cs);
		}
		// An inversion of 1 pages backwards: only posts strictly older than nextPostTime are
		// taken. In every case results are newest first, at most 10 per call.
		if (inversion == 1) {
			isqb.where(IndexShowDao.Properties.PostTime
					.lt(new Date(nextPostTime)));
		}
		isqb.orderDesc(IndexShowDao.Properties.PostTime).limit(
				10);
		List<IndexShow> ishows = isqb.list();
		for (IndexShow init : ishows) {

			// unique returns null when a post has no share row, and that null is set on the post.
			IndexShare indexShare = VelvivoApp.getInstance().getDaoSession()
					.getIndexShareDao().queryBuilder()
					.where(IndexShareDao.Properties.IndexId.eq(init.getId()))
					.unique();
			init.setIndexShare(indexShare);
			// Poster name and icon are filled only when the contacts cache knows the poster id;
			// otherwise the stored values stay.
			Contacts contacts = ContactsCache.get(init.getPostUserid().intValue());
			if(contacts!=null){
				init.setPostUsername(contacts.getRelationShow());
				init.setPostUsericon(contacts.getPicture());
			}
			localData.add(init);
		}
		return localData;
	}
	
	/**
	 * Returns the show rows under the given main show id that carry status 2.
	 */
	public static List<Babyshow> getSendFailedShow(long mainBabyshowId) {
		QueryBuilder<Babyshow> sqb = VelvivoApp.getInstance().getDaoSession()
				.getBabyshowDao().queryBuilder();
		sqb.where(BabyshowDao.Properties.MainBabyshowId.eq(mainBabyshowId),
				BabyshowDao.Properties.Status.eq(2));
		return sqb.list();
	}
	
	public static void deleteIndexshow(long id) {
		QueryBuilder<IndexShow> qb = VelvivoApp.getInstance().getDaoSession()
				.getIndexShowDao().queryBuilder();
		qb.where(IndexShowDao.Properties.Id.eq(id));
		// The delete runs as SQL. Entities already held in the session's identity scope are left
		// there, so a later load by this id may still return a cached object.
		DeleteQuery<IndexShow> dqb = qb.buildDelete();
		dqb.executeDeleteWithoutDetachingEntities();
	}
	
}
