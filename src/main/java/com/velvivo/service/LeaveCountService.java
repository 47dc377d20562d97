package com.velvivo.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide count of unread leave records (the "my baby" badge). Every change is passed to the
 * registered listeners on the caller's thread, which is the main thread for all callers.
 */
public class LeaveCountService {

	private static int total = 0;
	private static final List<LeaveCountChangeListener> listeners = new ArrayList<LeaveCountChangeListener>();

	public static int total() {
		return total;
	}

	public static void increase(int n) {
		total += n;
		for (LeaveCountChangeListener l : copyListeners()) {
			l.increase(n);
		}
	}

	public static void clear() {
		total = 0;
		for (LeaveCountChangeListener l : copyListeners()) {
			l.clear();
		}
	}

	public static synchronized void registeListener(LeaveCountChangeListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static synchronized void unregisteListener(LeaveCountChangeListener listener) {
		listeners.remove(listener);
	}

	private static synchronized List<LeaveCountChangeListener> copyListeners() {
		return new ArrayList<LeaveCountChangeListener>(listeners);
	}
}
