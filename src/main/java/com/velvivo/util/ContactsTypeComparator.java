/*
 * Orders contacts by their role in a group: "H" first, then "M", then "T" ahead of "N", and any
 * other pair compares equal. For example, sorting N, T, M, H gives H, M, T, N.
 */
package com.velvivo.util;

import com.velvivo.dao.Contacts;

import java.util.Comparator;

public class ContactsTypeComparator implements Comparator<Contacts> {
	public static final String HEADERMASTER = "H";
	public static final String MANAGER 		= "M";
	public static final String TEACHER 		= "T";
	public static final String NORMAL 		= "N";
	@Override
	public int compare(Contacts o1, Contacts o2) {
		// Both contacts must have a non-null type, because equals is called on each value.
		if(o1.getTypeInGroup().equals(HEADERMASTER)) return o2.getTypeInGroup().equals(HEADERMASTER) ? 0 : -1;
		else if(o2.getTypeInGroup().equals(HEADERMASTER)) return 1;
		else if(o1.getTypeInGroup().equals(MANAGER)) return o2.getTypeInGroup().equals(MANAGER) ? 0 : -1;
		else if(o2.getTypeInGroup().equals(MANAGER)) return 1;
		else if(o1.getTypeInGroup().equals(TEACHER) && o2.getTypeInGroup().equals(NORMAL)) return -1;
		else if(o1.getTypeInGroup().equals(NORMAL) && o2.getTypeInGroup().equals(TEACHER)) return 1;
		return 0;
	}

}
