package com.welvilin.elvis.ringtones;

import android.os.AsyncTask;

/**
 * Reads track metadata in the background and hands it, or StreamMetadata.empty(), to the
 * callback on the main thread. A cancelled task calls nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
	protected final OnTaskFinishedCallback callback;

	protected MetadataTask(final OnTaskFinishedCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(final StreamMetadata metadata) {
		if (callback != null) {
			// A null result from doInBackground still reaches the callback, as
			// StreamMetadata.empty().
			callback.onTaskFinished(metadata != null ? metadata : StreamMetadata.empty());
		}
	}
}
