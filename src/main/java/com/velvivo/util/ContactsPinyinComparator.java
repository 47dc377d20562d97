package com.velvivo.util;

import com.velvivo.dao.Contacts;

import java.util.Comparator;

/**
 * Orders contacts by the index letter filled in before sorting, A to Z with "#" last, then by
 * the full pinyin.
 */
public class ContactsPinyinComparator implements Comparator<Contacts> {

	@Override
	public int compare(Contacts o1, Contacts o2) {
		int result = PinyinComparator.compareLetters(o1.getSortLetters(), o2.getSortLetters());
		if (result != 0) {
			return result;
		}
		String p1 = o1.getSortLetterCompletely();
		String p2 = o2.getSortLetterCompletely();
		if (p1 == null || p2 == null) {
			return 0;
		}
		return p1.compareTo(p2);
	}
}
