package com.velvivo.dao;

public class ContactsConstants {
	/**
	 * Interface fields are implicitly public static final, so these are string constants. Each
	 * code is one upper-case letter and comparisons are case-sensitive.
	 */
	public interface ContactsType{
		//H表示校长  T表示老师   N表示普通大众    S表示学生   M表示管理员
		String STUDENT = "S";
		String MANAGER = "M";
		String HEADER = "H";
		String TEACHER = "T";
		String NOMAL = "N";
	}
}
