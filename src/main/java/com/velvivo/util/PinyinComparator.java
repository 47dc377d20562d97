package com.velvivo.util;

import com.velvivo.bean.SortModel;

import java.util.Comparator;

/**
 * Orders list rows by their index letter, A to Z with "#" last, then by the full pinyin when it
 * is known.
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		int result = compareLetters(o1.getSortLetters(), o2.getSortLetters());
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

	/**
	 * "#" sorts after every letter.
	 */
	static int compareLetters(String l1, String l2) {
		if (l1.equals(l2)) {
			return 0;
		}
		if (l1.equals("#")) {
			return 1;
		}
		if (l2.equals("#")) {
			return -1;
		}
		return l1.compareTo(l2);
	}
}
