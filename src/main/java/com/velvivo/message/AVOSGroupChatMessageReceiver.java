/*
 * Receives group chat callbacks from the AVOS SDK and relays them. Membership and lifecycle events
 * go unchanged to every registered GroupEventListener. Incoming group messages become chat type 2
 * records owned by the current user, with the group id as chat id, and go to ChatMessageReceiver.
 * Sent and failed messages go to a separate set of MessageSendListeners. Both sets are static, so
 * registrations are shared by every receiver instance.
 */
package com.velvivo.message;

import android.content.Context;

import com.avos.avoscloud.AVGroupMessageReceiver;
import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.Group;
import com.avos.avoscloud.LogUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.Message;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AVOSGroupChatMessageReceiver extends AVGroupMessageReceiver {

    /**
     * Group event listeners can be removed again. Send listeners registered through
     * registerMessageSendListener cannot.
     */
    private static Set<GroupEventListener> listeners = new HashSet<GroupEventListener>();
    private static Set<MessageSendListener> sendListeners = new HashSet<MessageSendListener>();

    public static void registerGroupEventListener(GroupEventListener listener) {
        listeners.add(listener);
    }
    public static void unregisterGroupEventListener(GroupEventListener listener) {
        listeners.remove(listener);
    }
    public static void registerMessageSendListener(MessageSendListener listener) {
        sendListeners.add(listener);
    }
    @Override
    public void onError(Context context, Group group, Throwable e) {
        // A listener must not register or unregister while a callback is being dispatched, because
        // changing the HashSet during this loop throws ConcurrentModificationException.
        for (GroupEventListener listener : listeners) {
            listener.onError(context, group, e);
        }
    }

    @Override
    public void onJoined(Context context, Group group) {
        for (GroupEventListener listener : listeners) {
            listener.onJoined(context, group);
        }
    }

    @Override
    public void onMemberJoin(Context context, Group group, List<String> members) {
        for (GroupEventListener listener : listeners) {
            listener.onMemberJoin(context, group, members);
        }
    }

    @Override
    public void onMemberLeft(Context context, Group group, List<String> members) {
        for (GroupEventListener listener : listeners) {
            listener.onMemberLeft(context, group, members);
        }
    }

    @Override
    public void onMessage(Context context, Group group, AVMessage message) {
        LogUtil.avlog.d("onMessageReceived " + message.getMessage());
        Message dbMessage = new Message();
        dbMessage.fromAVMessage(message);
        // Unlike the single-chat receiver, there is no sender or receiver check here.
        // ChatMessageReceiver drops the user's own messages itself and uses the group id set below
        // to look up the group locally.
        dbMessage.setOwner(String.valueOf(VelvivoApp.getCurrentUserId()));
        dbMessage.setStatus(1);
        dbMessage.setChatType(2);
        dbMessage.setChatId(group.getGroupId());
        LogUtil.avlog.d(dbMessage.toString());
        ChatMessageReceiver.getReceiver().onMessage(context, dbMessage);
    }

    @Override
    public void onMessageFailure(Context context, Group group, AVMessage message) {
        Message dbMessage = new Message();
        dbMessage.fromAVMessage(message);
        dbMessage.setChatType(2);
        dbMessage.setChatId(group.getGroupId());
        // Status -2 is set only on group failures. The single-chat receiver passes failed records
        // on without touching the status.
        dbMessage.setStatus(-2);
        for (MessageSendListener listener : sendListeners) {
            listener.onFaile(dbMessage);
        }
    }

    @Override
    public void onMessageSent(Context context, Group group, AVMessage message) {
        Message dbMessage = new Message();
        dbMessage.fromAVMessage(message);
        dbMessage.setChatType(2);
        // The chat id is set from the group so listeners can match the outcome to its group
        // conversation.
        dbMessage.setChatId(group.getGroupId());
        for (MessageSendListener listener : sendListeners) {
            listener.onSuccess(dbMessage);
        }
    }

    @Override
    public void onQuit(Context context, Group group) {
        for (GroupEventListener listener : listeners) {
            listener.onQuit(context, group);
        }
    }

    /**
     * Rejections and group invitations are not forwarded to the listeners.
     */
    @Override
    public void onReject(Context context, Group group, String rejectedBy, List<String> members) {
        System.out.println("123123");
    }

    @Override
    public void onInviteToGroup(Context context, Group group, String inviteby) {

    }

    @Override
    public void onInvited(Context context, Group group, List<String> ids) {
        for (GroupEventListener listener : listeners) {
            listener.onInvited(context, group, ids);
        }
    }

    @Override
    public void onKicked(Context context, Group group, List<String> ids) {
        for (GroupEventListener listener : listeners) {
            listener.onKicked(context, group, ids);
        }
    }

}
