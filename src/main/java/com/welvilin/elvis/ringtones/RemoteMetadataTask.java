package com.welvilin.elvis.ringtones;

// SKELETON: issue 7.
public class RemoteMetadataTask extends MetadataTask<String> {
	public RemoteMetadataTask(OnTaskFinishedCallback callback) { super(callback); }
	@Override protected StreamMetadata doInBackground(String... params) { return StreamMetadata.empty(); }
}
