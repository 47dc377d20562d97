/*
 * Stores a count of reminder messages as an int preference, under the key built from "alarm_total"
 * in the "remind_message_count" store. Increase and decrease each read the current value and then
 * write a new one.
 */
package com.velvivo.util;

import com.velvivo.VelvivoApp;

public class RemindMessageCountUtil {
	private static void putRemindMessageCount(int remindMessageCount){
		PreferencesUtil.putInt(VelvivoApp.getInstance(),PreferencesUtil.getKey("alarm_total"),remindMessageCount,"remind_message_count");
	}
	
	public static int getRemindMessageCount(){
		return PreferencesUtil.getInt(VelvivoApp.getInstance(),PreferencesUtil.getKey("alarm_total"),"remind_message_count");
	}
	/**
	 * 清空提醒消息
	 */
	public static void clear(){
		putRemindMessageCount(0);
	}
	
	/**
	 * 新增提醒消息数量
	 * 
	 * @param count
	 */
	public static void increateRemindMessageCount(int count){
		int last = getRemindMessageCount();
		putRemindMessageCount(last + count);
	}
	
	
	/**
	 * 减少提醒消息数量
	 * 
	 * @param count
	 */
	public static void decreaseRemindMessageCount(int count){
		int last = getRemindMessageCount();
		// The count is held at zero or above: with last 3 and count 5, last - last writes 0. With
		// last 5 and count 3, it writes 2.
		if(count>last){
			putRemindMessageCount(last - last);
		}else{
			putRemindMessageCount(last - count);
		}
		
	}
	
}
