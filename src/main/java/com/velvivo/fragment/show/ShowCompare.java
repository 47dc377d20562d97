package com.velvivo.fragment.show;

import com.velvivo.dao.Babyshow;

import java.util.Comparator;

public class ShowCompare implements Comparator<Babyshow> {

	@Override
	public int compare(Babyshow lhs, Babyshow rhs) {
		// Newer post times sort first. Equal times return 0.
		return lhs.getPostTime().getTime() > rhs.getPostTime().getTime() ? -1
				: (lhs.getPostTime().getTime() < rhs.getPostTime().getTime() ? 1 : 0);
	}

}
