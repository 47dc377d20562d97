/*
 * Reads and writes followed public accounts and their latest message in the app's greenDAO
 * session, scoping rows to the current user through MemberOf. insertOrUpdateAccount stamps the
 * owner and uses getAccount to choose between update and insert. It then stores any attached last
 * message under the same account number and user.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.PublicAccount;
import com.velvivo.dao.PublicAccountDao;
import com.velvivo.dao.PublicAccountMessage;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class PublicAccountDBHelper {


    /**
     * 所有已关注的企业号
     */
    public static List<PublicAccount> getAll(){
        PublicAccountDao dao = VelvivoApp.getInstance().getDaoSession().getPublicAccountDao();
        QueryBuilder<PublicAccount> pqb=dao.queryBuilder();
        // Both conditions must hold: the row belongs to the current user and HasFollowed is 1, so
        // accounts with any other HasFollowed value are left out.
        pqb.where(PublicAccountDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),PublicAccountDao.Properties.HasFollowed.eq(1));
        return pqb.list();
    }

    /*
    获取企业号
     */
    public static PublicAccount getAccount(long wmpNumber){
        PublicAccountDao dao = VelvivoApp.getInstance().getDaoSession().getPublicAccountDao();
        QueryBuilder<PublicAccount> pqb=dao.queryBuilder();
        pqb.where(PublicAccountDao.Properties.WmpNumber.eq(wmpNumber));
        // Matches on the account number alone, without the MemberOf condition used in getAll, and
        // returns null when no row matches.
        return pqb.unique();
    }

    public static void insertOrUpdateAccount(PublicAccount account){
        account.setMemberOf(VelvivoApp.getCurrentUser());

        PublicAccountDao dao=VelvivoApp.getInstance().getDaoSession().getPublicAccountDao();
        PublicAccount a =getAccount(account.getWmpNumber());
        // The existence check means update is only issued for a number already stored, and insert
        // is used otherwise.
        if(a!=null)
            dao.update(account);
        else
            dao.insert(account);
        if(account.getLastMessage()!=null){
            PublicAccountMessage message=account.getLastMessage();
            message.setMemberOf(VelvivoApp.getCurrentUser());
            // Copying the account number links the message to its account, so getLastMessage can
            // find it by that number.
            message.setWmpNumber(account.getWmpNumber());
            VelvivoApp.getInstance().getDaoSession().getPublicAccountMessageDao().insertOrReplace(message);
        }
    }
}
