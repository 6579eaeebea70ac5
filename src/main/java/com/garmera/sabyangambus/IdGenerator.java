package com.garmera.sabyangambus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents.
 */
public final class IdGenerator
{
	// Seeded from the clock, so the codes of a new process do not meet those of PendingIntents an
	// earlier process left pending.
	private static final AtomicInteger nextId = new AtomicInteger((int)System.currentTimeMillis());

	private IdGenerator()
	{
	}

	/**
	 * A new int on every call.
	 */
	public static int nextId()
	{
		// getAndIncrement wraps from Integer.MAX_VALUE to Integer.MIN_VALUE, and the clock cast
		// may start negative.
		return nextId.getAndIncrement();
	}
}
