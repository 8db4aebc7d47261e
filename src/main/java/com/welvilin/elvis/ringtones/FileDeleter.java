package com.welvilin.elvis.ringtones;

import android.os.AsyncTask;

// SKELETON: issue 6.
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener { void onResult(boolean deleted); }
	public FileDeleter(FileDeleteListener listener) { }
	@Override protected Boolean doInBackground(String... paths) { return false; }
}
