/*
 * Orders groups so that every family-type group comes before any other type, and family groups are
 * sorted by ascending id. Two non-family groups compare as equal, so a stable sort keeps their
 * existing order.
 */
package com.velvivo.bean;

import com.velvivo.dao.Groups;

import java.util.Comparator;

public class GroupComparator  implements Comparator<Groups>{
	public static final String FAMILY_GROUPS="F";
	public static final String CLASS_GROUPS="C";
	public static final String TEACHER_GROUPS="T";
	public int compare(Groups lhs, Groups rhs) {
		int state=0;
		if(lhs.getGroupType().equals(FAMILY_GROUPS)){
			if(rhs.getGroupType().equals(FAMILY_GROUPS)){
				if(lhs.getId()>rhs.getId())
					state=1;
				else if(lhs.getId()<rhs.getId())
					state=-1;
			}else
				state=-1;
		}else if(rhs.getGroupType().equals(FAMILY_GROUPS)){
			state=1;
		}
		return state;
	}
	
}
