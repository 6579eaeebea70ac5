package com.garmera.sabyangambus;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start() until stop().
 */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	/**
	 * Reposts itself after the task has run, so each gap counts from the end of a run.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	/**
	 * Starting a running timer starts it over, so there is never more than one tick pending.
	 */
	public void start()
	{
		handler.removeCallbacks(tick);
		// The first run comes half a second after start, not at once.
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
