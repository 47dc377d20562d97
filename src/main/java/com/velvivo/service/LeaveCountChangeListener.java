package com.velvivo.service;

/**
 * Told of each change of the unread leave count: the amount added or taken away, or that it was
 * reset.
 */
public interface LeaveCountChangeListener {

	void increase(int count);

	void decrease(int count);

	void clear();
}
