package com.welvilin.elvis.ringtones;

import android.content.res.AssetFileDescriptor;

// SKELETON: issue 7.
public class PlaylistFileMetadataTask extends MetadataTask<AssetFileDescriptor> {
	public PlaylistFileMetadataTask(OnTaskFinishedCallback callback) { super(callback); }
	@Override protected StreamMetadata doInBackground(AssetFileDescriptor... params) { return StreamMetadata.empty(); }
}
