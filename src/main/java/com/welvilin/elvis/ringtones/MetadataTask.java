package com.welvilin.elvis.ringtones;

import android.os.AsyncTask;

// SKELETON: issue 7.
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
	protected final OnTaskFinishedCallback callback;
	protected MetadataTask(OnTaskFinishedCallback callback) { this.callback = callback; }
}
