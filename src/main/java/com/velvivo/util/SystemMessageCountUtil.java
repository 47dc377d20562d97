/*
 * Keeps two counters, for system and for decided messages, as ints in preferences under the
 * remind_message_count name. Values are read and written through PreferencesUtil, with keys from
 * PreferencesUtil.getKey. Each change is a read followed by a separate write, with no lock between
 * them.
 */
package com.velvivo.util;

import com.velvivo.VelvivoApp;

public class SystemMessageCountUtil {

  private static void putSystemMessageCount(int nums) {
    PreferencesUtil.putInt(VelvivoApp.getInstance(),
        PreferencesUtil.getKey("system_total"), nums,
        "remind_message_count");
  }

  public static int getSystemMessageCount() {
    return PreferencesUtil.getInt(VelvivoApp.getInstance(),
        PreferencesUtil.getKey("system_total"),
        "remind_message_count");
  }

  public static void clear() {
    PreferencesUtil.putInt(VelvivoApp.getInstance(),
        PreferencesUtil.getKey("system_total"), 0,
        "remind_message_count");
  }

  public static void increateSystemMessageCount(int deltaChange) {
    int last = getSystemMessageCount();
    putSystemMessageCount(last + deltaChange);
  }

  /**
   * The amount taken off is capped at the stored count, so the count stops at zero: with 3 stored,
   * a delta of 5 leaves 0 and a delta of 2 leaves 1. A negative delta raises the count.
   */
  public static void decreaseSystemMessageCount(int deltaChange) {
    int last = getSystemMessageCount();
    putSystemMessageCount(last
        - (deltaChange > last ? last : deltaChange));
  }

  private static void putDecidedMessageCount(int nums) {
    PreferencesUtil.putInt(VelvivoApp.getInstance(),
        PreferencesUtil.getKey("decided_message_total"), nums,
        "remind_message_count");
  }

  public static int getDecidedMessageCount() {
    return PreferencesUtil.getInt(VelvivoApp.getInstance(),
        PreferencesUtil.getKey("decided_message_total"),
        "remind_message_count");
  }

  public static void clearDecidedMessageCount() {
    PreferencesUtil.putInt(VelvivoApp.getInstance(),
        PreferencesUtil.getKey("decided_message_total"), 0,
        "remind_message_count");
  }

  /**
   * The decided counter has no decrease; it only goes up here or is reset by
   * clearDecidedMessageCount.
   */
  public static void increaseDecidedMessageCount(int deltaChange) {
    int last = getDecidedMessageCount();
    putDecidedMessageCount(last + deltaChange);
  }

}
