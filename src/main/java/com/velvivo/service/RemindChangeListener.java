package com.velvivo.service;

/**
 * Told of each change of the remind count: the amount added or taken away, or that it was reset.
 */
public interface RemindChangeListener {

	void increase(int count);

	void decrease(int count);

	void clear();
}
