package com.velvivo.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide count of unread reminds (the bell badge). Every change is passed to the registered
 * listeners on the caller's thread, which is the main thread for all callers.
 */
public class RemindCountService {

	private static int count = 0;
	private static final List<RemindChangeListener> listeners = new ArrayList<RemindChangeListener>();

	public static int getCount() {
		return count;
	}

	public static void increase(int n) {
		count += n;
		for (RemindChangeListener l : copyListeners()) {
			l.increase(n);
		}
	}

	/** The count never goes below 0. */
	public static void decrease(int n) {
		count = Math.max(0, count - n);
		for (RemindChangeListener l : copyListeners()) {
			l.decrease(n);
		}
	}

	public static synchronized void registeListener(RemindChangeListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static synchronized void unregisteListener(RemindChangeListener listener) {
		listeners.remove(listener);
	}

	private static synchronized List<RemindChangeListener> copyListeners() {
		return new ArrayList<RemindChangeListener>(listeners);
	}
}
