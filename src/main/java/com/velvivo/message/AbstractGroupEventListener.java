/*
 * Implements every GroupEventListener callback with an empty body that ignores its arguments. A
 * subclass can then override only the events it needs and inherit silent no-ops for the rest.
 */
package com.velvivo.message;

import android.content.Context;

import com.avos.avoscloud.Group;

import java.util.List;

public class AbstractGroupEventListener implements GroupEventListener {

    @Override
    public void onJoined(Context context, Group group) {
        
    }

    @Override
    public void onMemberJoin(Context context, Group group, List<String> member) {
        
    }

    @Override
    public void onMemberLeft(Context context, Group group, List<String> member) {
        
    }

    @Override
    public void onQuit(Context context, Group group) {
        
    }

    @Override
    public void onError(Context context, Group group, Throwable throwable) {
        
    }

    @Override
    public void onInvited(Context context, Group group, List<String> ids) {
        
    }

    @Override
    public void onKicked(Context context, Group group, List<String> ids) {
        
    }

}
