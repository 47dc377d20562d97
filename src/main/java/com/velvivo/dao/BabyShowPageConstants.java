/*
 * Holds only static constants used for paging modes, upload states, local row limits, group type
 * letters and last-modified keys; no code runs here.
 */
package com.velvivo.dao;

public class BabyShowPageConstants {
	
	public static final int LOAD_MORE_DATA_TYPE = 1;
	public static final int LOAD_FRESH_DATA_TYPE = 0;
	/**
	 * Upload states run success 0, in progress 1, failure 2, so 0 means success rather than in
	 * progress.
	 */
	public static final int UPLOAD_NOTICE_ING_STATUS = 1;
	public static final int UPLOAD_NOTICE_FAILURE_STATUS = 2;
	public static final int UPLOAD_NOTICE_SUCCESS_STATUS = 0;
	
	public static final int LOCAL_REPLY_LIMIT_COUNT = 50; 
	public static final int LOCAL_LIMIT_COUNT = 10;
	public static final String GROUP_TYPE_T = "T";
	public static final String GROUP_TYPE_F = "F";
	public static final String GROUP_TYPE_C = "C";
	//通知更新的key
	public static final String NOTICE_LAST_MODIFIED_KEY = "notice_refresh_time";
	public static final String NOTICE_LOAD_MORE_LAST_MODIFIED_KEY = "notice_load_more_time";
	//宝宝秀开始更新的lastmodified的key
	public static final String BABYSHOW_LAST_MODIFIED_KEY = "babyshow_refresh_time_";
	/**
	 * Both babyshow keys end in an underscore, unlike the notice and main-page keys.
	 */
	public static final String BABYSHOW_LOAD_MORE_LAST_MODIFIED_KEY = "babyshow_load_more_time_";
	/**
	 * -1 marks a reply, like or notice not yet uploaded, and 0 one already uploaded.
	 */
	public static final int REPLY_LIKE_NOTICE_UNUPLOAD_STATUS = -1;
	public static final int REPLY_LIKE_NOTICE_UPLOADED_STATUS = 0;
	
	//首页宝宝秀的lastmodified
	public static final String BABYSHOW_MAINPAGE_LAST_MODIFIED_KEY = "babyshow_mainpage_refresh_time";
	public static final String BABYSHOW_MAINPAGE_LOAD_MORE_LAST_MODIFIED_KEY = "babyshow_mainpage_load_more_time";
	
}
