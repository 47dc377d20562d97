/*
 * Reads and writes public-account messages for the current user, keyed by account number.
 * getLastMessage returns the newest message, query pages through messages older than a given date,
 * and insertOrUpdate stamps the owner before writing.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.PublicAccountMessage;
import com.velvivo.dao.PublicAccountMessageDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

public class PublicAccountMessageDBHelper {
    public static PublicAccountMessage getLastMessage(long wmpNumber){
        PublicAccountMessageDao dao = VelvivoApp.getInstance().getDaoSession().getPublicAccountMessageDao();
        QueryBuilder<PublicAccountMessage> pmqb = dao.queryBuilder();
        pmqb.where(PublicAccountMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),PublicAccountMessageDao.Properties.WmpNumber.eq(wmpNumber));
        pmqb.limit(1);
        // Descending CreateDate with limit 1 picks the newest message, and an empty result gives
        // null; no Status filter applies here.
        pmqb.orderDesc(PublicAccountMessageDao.Properties.CreateDate);
        List<PublicAccountMessage> ps = pmqb.list();
        return (ps!=null && ps.size()>0)?ps.get(0):null;
    }

    public static List<PublicAccountMessage> query(int limit,int offset,long wmpNumber,Date createDate){
        PublicAccountMessageDao dao = VelvivoApp.getInstance().getDaoSession().getPublicAccountMessageDao();
        QueryBuilder<PublicAccountMessage> pmqb = dao.queryBuilder();
        // Only messages with Status 0 are returned.
        pmqb.where(PublicAccountMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),PublicAccountMessageDao.Properties.WmpNumber.eq(wmpNumber),PublicAccountMessageDao.Properties.Status.eq(0));
        // A null createDate removes the upper bound; otherwise only messages strictly earlier than
        // createDate are kept.
        if(createDate != null){
            pmqb.where(PublicAccountMessageDao.Properties.CreateDate.lt(createDate));
        }
        pmqb.offset(offset);
        pmqb.limit(limit);
        // Ascending order makes offset and limit count from the oldest matching row: with limit 20
        // and offset 40, the 41st to 60th oldest messages come back.
        pmqb.orderAsc(PublicAccountMessageDao.Properties.CreateDate);
        return pmqb.list();
    }

    public static void insertOrUpdate(PublicAccountMessage message){
        message.setMemberOf(VelvivoApp.getCurrentUser());
        // insertOrReplace overwrites any row that has the same key.
        VelvivoApp.getInstance().getDaoSession().getPublicAccountMessageDao().insertOrReplace(message);
    }

}
