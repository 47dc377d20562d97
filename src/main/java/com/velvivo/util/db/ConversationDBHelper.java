/*
 * Stores at most one conversation per chatId and owner. The first save inserts it, and later saves
 * overwrite it unless the incoming sender is empty or -1.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.ConversationDao;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

public class ConversationDBHelper {
    private static Object lock = new Object();

    public static void saveConversation(Conversation rm) {
        // The shared lock keeps the lookup and the write together, so two threads saving the same
        // chat cannot both find no row and insert twice.
        synchronized(lock){
            QueryBuilder<Conversation> rqb = VelvivoApp.getInstance().getDaoSession().getConversationDao().queryBuilder();
            rqb.where(ConversationDao.Properties.ChatId.eq(rm.getChatId()), ConversationDao.Properties.Owner.eq(rm.getOwner()));
            Conversation re = rqb.unique();

            if (re == null) {
                VelvivoApp.getInstance().getDaoSession().getConversationDao().insert(rm);
            } else if(StringUtil.isEmptyOrCharNull(rm.getSender())|| rm.getSender().equals("-1")){
                //不更新
            }else {
                // Taking the stored id makes update target the existing row.
                rm.setId(re.getId());
                VelvivoApp.getInstance().getDaoSession().getConversationDao().update(rm);
            }
        }
    }
    
    public static Conversation getConversation(String conversationId){
        Conversation rm = VelvivoApp.getInstance().getDaoSession().getConversationDao().getRecentMessage(conversationId);
        return rm;
    }
}
