package com.garmera.sabyangambus;

/**
 * A LoadCanceller holding one flag. It is volatile, so a cancel from any thread is seen by the
 * loading thread at its next check.
 */
public class BasicLoadCanceller implements LoadCanceller
{
	/**
	 * Never cleared once set, so one canceller serves one load.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}
}
