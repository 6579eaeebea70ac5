package com.garmera.sabyangambus;

/**
 * Lets one thread stop a load that runs on another. The loading code asks isCancelled between
 * steps and stops at the next one after cancel.
 */
public interface LoadCanceller
{
	void cancel();

	/**
	 * Polled between steps, so a cancel waits for the current step.
	 */
	boolean isCancelled();
}
