/*
 * Receives a finished task's metadata, never null, on the main thread.
 */
package com.welvilin.elvis.ringtones;

public interface OnTaskFinishedCallback {
	void onTaskFinished(StreamMetadata metadata);
}
