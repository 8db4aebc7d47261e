package com.welvilin.elvis.ringtones;

// SKELETON: issue 7.
public class ShoutcastMetadataTask extends MetadataTask<String> {
	public ShoutcastMetadataTask(OnTaskFinishedCallback callback) { super(callback); }
	@Override protected StreamMetadata doInBackground(String... params) { return StreamMetadata.empty(); }
}
