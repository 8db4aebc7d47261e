package com.welvilin.elvis.ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute(path) off the main thread and reports whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onResult(boolean deleted);
	}

	private final FileDeleteListener listener;

	public FileDeleter(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// False for a missing or null path without touching the file system; delete() also gives
		// false when nothing was deleted.
		return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if(listener != null) {
			listener.onResult(deleted);
		}
	}
}
