/*
 * Fetches history messages missed while offline, first from the user's one-to-one session and then
 * from each active group, and stores the new ones locally. Both fetch steps fill two maps keyed by
 * chat id: the latest stored message and the number stored in this run. AsyncTask runs
 * onPostExecute on the UI thread after doInBackground returns, so the maps are complete when they
 * are turned into conversations with unread counts. Each server query is capped at 50 messages
 * and, when local messages exist, is given the chat time of the newest one.
 */
package com.velvivo.task;

import android.os.AsyncTask;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVHistoryMessage;
import com.avos.avoscloud.AVHistoryMessageQuery;
import com.avos.avoscloud.Group;
import com.avos.avoscloud.LogUtil;
import com.avos.avoscloud.Session;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.dao.LocalChatGroupDao;
import com.velvivo.dao.Message;
import com.velvivo.dao.MessageDao;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.message.AVOSSessionManager;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.ConversationDBHelper;
import com.velvivo.util.db.MessageDBHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiveOfflineMessage extends AsyncTask<Void, Void, Void> {


    private static boolean running = false;

    public static boolean isRunning() {
        return false;
    }

    /**
     * Latest stored message per chat id, written by both fetch methods and read in onPostExecute
     * to build each conversation.
     */
    Map<String, Message> messageCache = new HashMap<>();

    /**
     * Number of messages stored per chat id during this run, which becomes the conversation's
     * unread count.
     */
    Map<String, Integer> messageCountCache = new HashMap<>();

    @Override
    protected Void doInBackground(Void... params) {
        running = true;
        // Session messages are fetched before group messages, and both add to the same two maps.
        fatchSessionOfflineMessage();
        fatchGroupOfflineMessage();
        return null;
    }

    private void fatchSessionOfflineMessage() {
        Session session = AVOSSessionManager.getSession();
        AVHistoryMessageQuery amq = session.getHistoryMessageQuery();
        amq.setLimit(50);
        QueryBuilder<Message> mqb = VelvivoApp.getInstance().getDaoSession().getMessageDao().queryBuilder();
        // The newest message the user owns, excluding sender -1, anchors the query; with no such
        // message no timestamp is set.
        mqb.where(MessageDao.Properties.Owner.eq(VelvivoApp.getCurrentUserId()), MessageDao.Properties.Sender.notEq(-1));
        mqb.orderDesc(MessageDao.Properties.ChatTime);
        mqb.limit(1);
        List<Message> ms = mqb.list();
        if (ms != null && ms.size() > 0) {
            amq.setTimestamp(ms.get(0).getChatTime());
        }
        try {
            List<AVHistoryMessage> sessionMessages = amq.find();
            if (sessionMessages != null && sessionMessages.size() > 0) {
                // The result is walked from the last index to the first, so messages are saved in
                // reverse of the order returned.
                for (int i = (sessionMessages.size() - 1); i >= 0; i--) {
                    AVHistoryMessage m = sessionMessages.get(i);
                    Message message = new Message();
                    message.fromAVMessage(m);
                    String uid = String.valueOf(VelvivoApp.getCurrentUserId());
                    // Kept only when the current user id is non-empty, the user did not send the
                    // message and the user is its receiver.
                    if (!StringUtil.isEmpty(uid) && !uid.equals(message.getSender()) && uid.equals(message.getReceiver())) {
                        // A message already stored under the same object id is skipped, so a
                        // re-delivered message is neither saved nor counted twice.
                        if (MessageDBHelper.findMessage(message.getObjectId()) != null) {
                            Log.d("offline message", "this is resend message");
                            continue;
                        }
                        message.setOwner(uid);
                        message.setStatus(1);
                        message.setChatType(1);
                        // only messages from known contacts are stored
                        if (ContactsCache.get(message.getChatId()) != null) {
                            MessageDBHelper.saveOrUpdateMessage(message);
                            // The first message of a chat creates an entry with count 1. Later
                            // ones add one and replace the cached message when their chat time is
                            // equal or later; times 100, 90 and 120 give count 3 with the 120
                            // message cached.
                            if (messageCache.get(message.getChatId()) != null) {
                                messageCountCache.put(message.getChatId(), messageCountCache.get(message.getChatId()) + 1);
                                Message _m = messageCache.get(message.getChatId());
                                if (_m.getChatTime() <= message.getChatTime()) {
                                    messageCache.put(message.getChatId(), message);
                                }
                            } else {
                                messageCache.put(message.getChatId(), message);
                                messageCountCache.put(message.getChatId(), 1);
                            }
                        }

                    }
                }


            }
        } catch (AVException e) {
            e.printStackTrace();
        }
    }

    private void fatchGroupOfflineMessage() {
        //先从本地找出该用户加入的群组
        QueryBuilder<LocalChatGroup> lqb = VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().queryBuilder();
        // Only groups owned by the current user with status 0 are queried.
        lqb.where(LocalChatGroupDao.Properties.Owner.eq(VelvivoApp.getCurrentUserId()), LocalChatGroupDao.Properties.Status.eq(0));
        List<LocalChatGroup> lcg = lqb.list();
        if (lcg != null && lcg.size() > 0) {
            for (LocalChatGroup l : lcg) {
                Group g = AVOSSessionManager.getGroup(l.getGroupId());
                QueryBuilder<Message> _mqb = VelvivoApp.getInstance().getDaoSession().getMessageDao().queryBuilder();
                // The newest local message of this group, again excluding sender -1, gives the
                // query's timestamp.
                _mqb.where(MessageDao.Properties.Owner.eq(VelvivoApp.getCurrentUserId()), MessageDao.Properties.ChatId.eq(g.getGroupId()), MessageDao.Properties.Sender.notEq(-1));
                _mqb.orderDesc(MessageDao.Properties.ChatTime);
                _mqb.limit(1);
                List<Message> groupMs = _mqb.list();
                AVHistoryMessageQuery query = g.getHistoryMessageQuery();
                query.setLimit(50);
                if (groupMs != null && groupMs.size() > 0) {
                    query.setTimestamp(groupMs.get(0).getChatTime());
                }
                try {
                    List<AVHistoryMessage> groupMessages = query.find();
                    for (int i = groupMessages.size() - 1; i >= 0; i--) {
                        AVHistoryMessage m = groupMessages.get(i);
                        Message message = new Message();
                        message.fromAVMessage(m);
                        // Copies the user sent are skipped, as in the session path.
                        if (String.valueOf(VelvivoApp.getCurrentUserId()).equals(message.getSender())) {
                            continue;
                        }
                        message.setOwner(String.valueOf(VelvivoApp.getCurrentUserId()));
                        message.setStatus(1);
                        message.setChatType(2);
                        // The chat id is set to the local group id, so counts and the cached
                        // message are keyed by group.
                        message.setChatId(l.getGroupId());
                        if (MessageDBHelper.findMessage(message.getObjectId()) != null) {
                            Log.d("offline message", "this is resend message");
                            continue;
                        }
                        LogUtil.avlog.d(message.toString());
                        MessageDBHelper.saveOrUpdateMessage(message);
                        if (messageCache.get(message.getChatId()) != null) {
                            messageCountCache.put(message.getChatId(), messageCountCache.get(message.getChatId()) + 1);
                            Message _m = messageCache.get(message.getChatId());
                            if (_m.getChatTime() <= message.getChatTime()) {
                                messageCache.put(message.getChatId(), message);
                            }

                        } else {
                            messageCache.put(message.getChatId(), message);
                            messageCountCache.put(message.getChatId(), 1);
                        }
                    }


                } catch (AVException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // run() is called directly, so the body executes on the UI thread with onPostExecute.
        new Runnable() {
            @Override
            public void run() {
                for (String key : messageCache.keySet()) {
                    Message m = messageCache.get(key);
                    Conversation c = new Conversation();
                    c.fromMessage(m);
                    // The unread count is the number of messages stored for this chat in this run.
                    c.setUnread(messageCountCache.get(key));
                    // counted as each message arriving online would be (ChatMessageReceiver)
                    boolean isNoditurb = VelvivoApp.getSettins().getNodisturb().contains(key);
                    // The unread cache is bumped once per stored message, using the no-disturb
                    // variant when the chat id is in the no-disturb setting.
                    for (int i = 0; i < messageCountCache.get(key); i++) {
                        if (!isNoditurb) {
                            MessageCountCache.updateUnreadCache(key);
                        } else {
                            MessageCountCache.updateUnreadCacheWhenNodistorb(key);
                        }
                    }
                    // The conversation is saved before it is added to the fragment, which happens
                    // only if the fragment exists.
                    ConversationDBHelper.saveConversation(c);
                    if (ConversationFragment.getInstance() != null) {
                        ConversationFragment.getInstance().addItem(c);
                    }
                }
                if (MainActivity.getInstance() != null) {
                    // The total unread count is pushed once, after all chats are processed.
                    MainActivity.getInstance().setUnreadMessageCount(MessageCountCache.getAllUnreadCount());
                }
            }
        }.run();
    }


}
