/*
 * The counter is seeded from the clock's low 30 bits, leaving about 2^30 calls before it can reach
 * the sign bit, which the mask in next clears.
 */
package com.evnotro.kulbirjhinjer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new positive number on each call, so no PendingIntent is
 * handed back with an older one's extras.
 */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet() & 0x7fffffff;
	}
}
