/*
 * Checks that TagCounter's natural ordering sorts by count, lowest first.
 */
package com.talnoren.demultiplex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class TagCounterTest {
	@Test
	public void sortsRarestFirst() {
		final List<TagCounter<String>> counters = new ArrayList<TagCounter<String>>();
		// The counts 2, 0, 1 are neither sorted nor reversed, so a sort that did nothing or
		// reversed the order would fail.
		for (final int count : new int[] { 2, 0, 1 }) {
			final TagCounter<String> counter = new TagCounter<String>("tag" + count);
			for (int i = 0; i < count; i++)
				counter.incrementCounter();
			counters.add(counter);
		}
		Collections.sort(counters);
		assertEquals(0, (int) counters.get(0).getCount());
		assertEquals(1, (int) counters.get(1).getCount());
		assertEquals(2, (int) counters.get(2).getCount());
	}
}
