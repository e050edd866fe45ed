/*
 * AsyncTask that deletes the first path given to execute() off the main thread. onPostExecute, on
 * the main thread, passes File.delete's result to the listener, which may be null.
 */
package com.mivorio.dev781143.app1024885;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteListener listener;

	public FileDeleteTask(final DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only paths[0] is used. File.delete returns false for a missing file as well as for a
		// failed delete.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if (listener != null) {
			listener.onResult(success);
		}
	}

	public interface DeleteListener {
		void onResult(boolean success);
	}
}
