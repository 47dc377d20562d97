/*
 * GroupEventListener that turns group membership changes into tip messages. When members leave, it
 * looks up the group record. For each leaving member it then stores a tip naming that member and
 * also adds the tip to the open chat list. An invitation is accepted by joining the group at once,
 * and a kick refetches the group record. A private helper builds an invitation tip from a group's
 * member map and saves it.
 */
package com.velvivo.message;

import android.content.Context;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.Group;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.bean.avobject.AVChatGroup;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Message;
import com.velvivo.util.db.MessageDBHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AVOSGroupEventListener implements GroupEventListener {

    @Override
    public void onJoined(Context context, Group group) {
    }

    /**
     * Builds an invitation tip from the values of the member map, the text stored per user id, and
     * saves it before returning it. ContactsCache must hold the group owner; otherwise c is null
     * and the next call throws NullPointerException.
     */
    private Message makeTipsMessage(AVChatGroup chatGroup){
        StringBuffer content = new StringBuffer();
        Map<String, String> members = chatGroup.getMembers();
        Contacts c = ContactsCache.get(chatGroup.getOwner());
        content.append(c.getRelationShow()).append("邀请你加入群聊,参与群聊的人还有：");
        Iterator<String> keys = members.keySet().iterator();
        while (keys.hasNext()){
            String userId = keys.next();
            content.append(members.get(userId));
            // A separator follows a name only when that member is neither the current user nor the
            // owner and another key comes after it. For keys in the order A (owner), B, C the
            // names run A, B, separator, C, with no separator after A.
            if (!userId.equals(VelvivoApp.getCurrentUserId()) && !userId.equals(chatGroup.getOwner()) && keys.hasNext()){
                content.append("、");
            }
        }
        Message message = new Message();
        // The tip is tied to the group id. The meaning of the third argument is not shown here.
        message.makeTipsMessage(content.toString(), chatGroup.getGroupId(), 1);
        MessageDBHelper.saveOrUpdateMessage(message);
        return message;
    }

    @Override
    public void onMemberJoin(Context context, final Group group, final List<String> members) {
    }

    @Override
    public void onMemberLeft(final Context context, final Group group, final List<String> members) {
        AVChatGroup g = new AVChatGroup();
        // The group is queried by id. On an error or an empty result the callback does nothing,
        // and no tip is made.
        g.queryGroup(group.getGroupId(), new FindCallback<AVChatGroup>() {
            @Override
            public void done(List<AVChatGroup> avObjects, AVException exception) {
                if (avObjects!=null && avObjects.size() > 0){
                    AVChatGroup g1 = avObjects.get(0);
                    // Field "m" maps member ids to the text used in the tip. A leaving id missing
                    // from it appends the text "null" to the tip.
                    Map<String, String> me = g1.getMap("m");
                    StringBuffer content = new StringBuffer();
                    for (String id : members){
                        content.append(me.get(id)).append("退出了群聊");
                        Message message = new Message();
                        message.makeTipsMessage(content.toString(), group.getGroupId(), 1);
                        // The tip is shown in the open chat list before it is saved. Each leaving
                        // member gets a separate tip.
                        ChattingActivity.notifyMessageListAdd(message);
                        MessageDBHelper.saveOrUpdateMessage(message);
                        // Clears the buffer so the next tip names only the next member.
                        content.setLength(0);
                    }
                }
            }
        });
    }

    @Override
    public void onQuit(Context context, Group group) {
    }

    @Override
    public void onError(Context context, Group group, Throwable e) {
    }

    @Override
    public void onInvited(final Context context, final Group group, List<String> by) {
        // Invitations are accepted without asking. The inviter ids are not used.
        group.join();

    }

    @Override
    public void onKicked(final Context context, final Group group, final List<String> members) {
        String groupId = group.getGroupId();
        AVChatGroup g = new AVChatGroup();
        // The group id is used as the objectId of the record to fetch.
        g.setObjectId(groupId);
        g.fetchInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException avException) {
            }
        });
    }

}
