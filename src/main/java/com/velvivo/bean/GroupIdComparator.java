/*
 * Sorts groups by ascending id, returning -1, 0 or 1 from direct comparisons.
 */
package com.velvivo.bean;

import com.velvivo.dao.Groups;

import java.util.Comparator;

public class GroupIdComparator implements Comparator<Groups>{
	public int compare(Groups lhs, Groups rhs) {
		int state=0;
		if(lhs.getId()>rhs.getId()){
			state=1;
		}else if(lhs.getId()<rhs.getId())
			state=-1;
		return state;
	}
}
