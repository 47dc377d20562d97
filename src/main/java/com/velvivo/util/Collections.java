package com.velvivo.util;

import java.util.List;

/**
 * List helpers that java.util.Collections lacks.
 */
public class Collections {

	/**
	 * Appends every element of src to dest, in order. Unlike java.util.Collections.copy, dest
	 * need not be as long as src. A null src adds nothing.
	 */
	public static <T> void copyList(List<T> dest, List<? extends T> src) {
		if (src == null) {
			return;
		}
		for (T t : src) {
			dest.add(t);
		}
	}
}
