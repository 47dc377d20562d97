/*
 * Handles agreement pushes for family apply and invite, and does so only while logged in. For an
 * accepted invite, it refreshes group contacts, parses the accepting user from the payload and
 * builds a chat message that appears to come from that user. It then feeds that message to
 * ChatMessageReceiver, so it takes the normal incoming-chat path.
 */
package com.velvivo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.User;
import com.velvivo.dao.Message;
import com.velvivo.message.ChatMessageReceiver;
import com.velvivo.task.InitUserInfo;
import com.velvivo.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyPushReceiver extends BroadcastReceiver {
    private static final String INVITE_ACTION = "com.velvivo.avos.INVITEAGREE";
    private static final String APPLY_ACTION = "com.velvivo.avos.APPLYAGREE";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!VelvivoApp.getInstance().isLogin()) {
                return;
            }
            String action = intent.getAction();
            if(action.equals(APPLY_ACTION)){
            }else if(action.equals(INVITE_ACTION)){
                // The contact list is refreshed before the message is built.
                new InitUserInfo().initGroupContacts();
                JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                String content = json.getString("content");
                User u = JSON.parseObject(content, User.class);
                Message m = new Message();
                // Chat id and sender are both the accepting user's account id, and the owner is
                // the current user, so the message shows as an incoming message in that
                // conversation.
                m.setChatId(u.getAccountId().toString());
                m.setChatTime(System.currentTimeMillis());
                m.setChatType(1);
                m.setContent("我通过了你的邀请，现在我们可以开始聊天了");
                // Each message gets a new random 16-character object id.
                m.setObjectId(StringUtil.createRandomString(16));
                m.setOwner(VelvivoApp.getCurrentUserId() +"");
                m.setRecordTime(System.currentTimeMillis());
                m.setSender(u.getAccountId().toString());
                m.setStatus(1);
                m.setType(1);
                ChatMessageReceiver.getReceiver().onMessage(context, m);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
