package com.welvilin.elvis.ringtones;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads an M3U or PLS asset and takes the title of its first entry (#EXTINF or TitleN). A file
 * with no playlist entry gives StreamMetadata.empty().
 */
public class PlaylistFileMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public PlaylistFileMetadataTask(final OnTaskFinishedCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(final AssetFileDescriptor... params) {
		if (params == null || params.length == 0 || params[0] == null) {
			return StreamMetadata.empty();
		}

		try {
			final InputStream in = params[0].createInputStream();
			try {
				final String title = readTitle(in);
				return (title != null ? new StreamMetadata(title) : StreamMetadata.empty());
			}
			finally {
				// Closed even when reading throws.
				in.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return StreamMetadata.empty();
		}
	}

	/** The title of the first M3U #EXTINF line or PLS TitleN line, or null when there is none. */
	static String readTitle(final InputStream in) throws IOException {
		// Always read as UTF-8.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			// Trimmed so that leading spaces do not hide a tag.
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				// #EXTINF:duration,title
				final int comma = line.indexOf(',');
				// An #EXTINF line without a comma gives no title, and reading goes on.
				if (comma >= 0) {
					// "#EXTINF:123,Artist - Song" gives "Artist - Song", and "#EXTINF:-1," gives
					// an empty title.
					return line.substring(comma + 1).trim();
				}
			}
			else if (line.matches("(?i)title\\d+=.*")) {
				return line.substring(line.indexOf('=') + 1).trim();
			}
		}
		return null;
	}
}
