/*
 * Callbacks for group events, each given a Context and the Group: joins, leaves, invites and kicks
 * carry the affected members as strings.
 */
package com.velvivo.message;

import android.content.Context;

import com.avos.avoscloud.Group;

import java.util.List;

public interface GroupEventListener {
  void onMemberJoin(Context context, Group group, List<String> members);

  void onMemberLeft(Context context, Group group, List<String> members);

  void onInvited(Context context, Group group, List<String> members);

  void onKicked(Context context, Group group, List<String> members);

  void onJoined(Context context, final Group group);

  void onQuit(Context context, Group group);

  void onError(Context context, Group group, Throwable throwable);
}
