package com.garmera.sabyangambus;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether every one
 * of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * A file that is already missing counts as deleted.
	 */
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// With no paths the result is true.
		boolean success = true;
		for(String path : paths)
		{
			File file = new File(path);
			// A failed delete does not stop the loop; the remaining paths are still tried.
			if(!file.delete() && file.exists())
			{
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onComplete(success);
	}
}
