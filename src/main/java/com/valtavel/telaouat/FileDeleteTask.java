package com.valtavel.telaouat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	
	public interface DeleteCallback
	{
		/**
		 * success is true when every given file is gone afterwards, including a file that did not
		 * exist. It is false when a path is null or empty, when no path was given, or when a file
		 * could not be deleted.
		 */
		void onResult(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = (paths != null && paths.length > 0);
		if (paths != null)
		{
			for (String path : paths)
			{
				if (path == null || path.length() == 0)
				{
					success = false;
					continue;
				}
				
				File file = new File(path);
				// A file that is already gone counts as deleted.
				if (file.exists() && !file.delete())
					success = false;
			}
		}
		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onResult(success != null && success);
	}
	
}
