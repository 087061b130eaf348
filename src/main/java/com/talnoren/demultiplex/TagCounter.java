/*
 * Pairs a value with a count that starts at zero, and compareTo orders instances by ascending
 * count.
 */
package com.talnoren.demultiplex;

public class TagCounter<T> implements Comparable<TagCounter<T>> {
	private T t;
	private Integer count;

	public TagCounter(T t) {
		this.t = t;
		this.count = 0;
	}

	@Override
	public int compareTo(TagCounter<T> o) {
		return this.count.compareTo(o.getCount());
	}

	public Integer getCount() {
		return count;
	}

	public void incrementCounter() {
		count++;
	}
}
