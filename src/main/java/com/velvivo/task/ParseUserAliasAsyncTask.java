/*
 * Parses a JSON array of user aliases in the background and writes each alias onto the matching
 * contacts of the current user. It then stores the alias list in the local database and in
 * UserAliasCache. On success it asks the group contacts fragment to refresh. The result is true
 * only when a user is logged in and parsing yields a non-null list.
 */
package com.velvivo.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.velvivo.VelvivoApp;
import com.velvivo.cache.UserAliasCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.ContactsDao;
import com.velvivo.dao.UserAlias;
import com.velvivo.fragment.GroupContactsFragment;
import com.velvivo.util.StringUtil;

import java.util.List;

import org.json.JSONArray;

public class ParseUserAliasAsyncTask extends AsyncTask<JSONArray, Void, Boolean> {
    private ContactsDao contactsDao;

    public ParseUserAliasAsyncTask() {
        contactsDao = VelvivoApp.getInstance().getDaoSession().getContactsDao();

    }

    @Override
    protected Boolean doInBackground(JSONArray... args) {
        // Without a current user nothing is parsed or written, and the task yields false.
        if (StringUtil.isEmptyOrCharNull(VelvivoApp.getCurrentUser())) {
            return false;
        } else {
            JSONArray response = args[0];
            List<UserAlias> list = JSON.parseArray(response.toString(), UserAlias.class);
            if (list != null) {
                List<Contacts> contactses = contactsDao.queryBuilder().where(ContactsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).list();
                if(contactses!=null&&contactses.size()>0){
                    for(Contacts c:contactses){
                        for(UserAlias a:list){
                            // An alias matches a contact when its target auth id equals the
                            // contact's unique id. A contact matched by several aliases keeps the
                            // last one in list order, and each matched alias takes the contact's
                            // nickname.
                            if(a.getTargetAuthId()==c.getUniqueId().longValue()){
                                c.setRelationShow(a.getAlias());
                                a.setRelationShow(c.getNickName());
                            }
                        }

                    }
                    // Contacts are written in one transaction, and only when the user has any.
                    contactsDao.updateInTx(contactses);
                }
                // The table is emptied before the insert so aliases missing from the new list do
                // not survive. This runs even when the user has no contacts.
                VelvivoApp.getInstance().getDaoSession().getUserAliasDao().deleteAll();
                VelvivoApp.getInstance().getDaoSession().getUserAliasDao().insertOrReplaceInTx(list);
                UserAliasCache.clearCache();
                UserAliasCache.setCaches(list);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean holly) {
        // Only a true result refreshes the contacts fragment. A true result means the alias list
        // was parsed and stored.
        if (holly) {
            if (GroupContactsFragment.getInstance() != null)
                GroupContactsFragment.getInstance().notifyDataChange();
        }
    }


}
