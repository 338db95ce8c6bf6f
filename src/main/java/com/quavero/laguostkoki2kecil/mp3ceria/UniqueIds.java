package com.quavero.laguostkoki2kecil.mp3ceria;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers that are unique in this process, such as the request codes of pending intents. */
public class UniqueIds {
	private static final AtomicInteger last = new AtomicInteger();

	/**
	 * Atomic, so two threads never get the same number; the first call returns 1.
	 */
	public static int next() {
		return last.incrementAndGet();
	}
}
