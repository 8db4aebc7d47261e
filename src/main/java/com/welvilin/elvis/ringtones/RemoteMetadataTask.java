/*
 * Opens one HTTP connection for the url, picks a parser from the path's extension or the content
 * type, and reads only as far as the title needs. Any IOException, including a body shorter than
 * the ten-byte header, becomes StreamMetadata.empty(), and the connection is disconnected whenever
 * it was opened.
 */
package com.welvilin.elvis.ringtones;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the title of a remote file: the entry title of an M3U or PLS playlist, or the title
 * frame of an ID3v2 tag at the start of an audio file. No title gives StreamMetadata.empty().
 */
public class RemoteMetadataTask extends MetadataTask<String> {

	public RemoteMetadataTask(final OnTaskFinishedCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(final String... params) {
		if (params == null || params.length == 0 || params[0] == null) {
			return StreamMetadata.empty();
		}

		HttpURLConnection connection = null;
		try {
			final URL url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();

			final String path = url.getPath().toLowerCase(Locale.US);
			// String.valueOf turns a missing content type into the text "null", which matches
			// neither playlist type.
			final String contentType = String.valueOf(connection.getContentType()).toLowerCase(Locale.US);
			final InputStream in = new BufferedInputStream(connection.getInputStream());
			try {
				final String title;
				if (path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls") || contentType.contains("mpegurl") || contentType.contains("scpls")) {
					title = PlaylistFileMetadataTask.readTitle(in);
				}
				else {
					title = readId3Title(in);
				}
				return (title != null && title.length() > 0 ? new StreamMetadata(title) : StreamMetadata.empty());
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return StreamMetadata.empty();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The TIT2 (TT2 in version 2.2) frame of an ID3v2 tag, or null. */
	private static String readId3Title(final InputStream in) throws IOException {
		final DataInputStream data = new DataInputStream(in);
		final byte[] header = new byte[10];
		data.readFully(header);
		// A body without the ID3 marker, such as a bare audio stream, has no title here.
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return null;
		}

		final int version = header[3];
		// The tag size is four synchsafe bytes, seven bits each, and the whole tag is read into
		// memory.
		final byte[] tag = new byte[readSize(header, 6, 4, 7)];
		data.readFully(tag);

		// Version 2.2 frames have a 3-byte id and a 3-byte size; later versions use a 4-byte id, a
		// 4-byte size and two flag bytes.
		final int frameHeaderLength = (version == 2 ? 6 : 10);
		final String titleId = (version == 2 ? "TT2" : "TIT2");
		int pos = 0;
		while (pos + frameHeaderLength <= tag.length) {
			final String id = new String(tag, pos, titleId.length(), "ISO-8859-1");
			// Only version 4 frame sizes are synchsafe; version 3 uses plain 8-bit bytes.
			final int size = (version == 2 ? readSize(tag, pos + 3, 3, 8) : readSize(tag, pos + 4, 4, version == 4 ? 7 : 8));
			pos += frameHeaderLength;
			// A zero size marks the padding after the last frame, and an oversized frame ends the
			// search.
			if (size <= 0 || pos + size > tag.length) {
				break;
			}

			if (titleId.equals(id)) {
				final String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
				final int encoding = tag[pos];
				// The first frame byte selects the text encoding by index into charsets; values
				// outside 0 to 3 fall back to ISO-8859-1.
				final String text = new String(tag, pos + 1, size - 1, charsets[encoding >= 0 && encoding < 4 ? encoding : 0]);
				final int end = text.indexOf('\0');
				return (end >= 0 ? text.substring(0, end) : text).trim();
			}
			pos += size;
		}
		return null;
	}

	/** A big-endian number of the given bytes, 7 bits each for a synchsafe integer. */
	private static int readSize(final byte[] bytes, final int offset, final int count, final int bits) {
		int size = 0;
		for (int i = 0; i < count; i++) {
			// E.g. bytes 00 00 02 01 with 7 bits give (2 << 7) | 1 = 257; with 8 bits the same
			// bytes give 513.
			size = (size << bits) | (bytes[offset + i] & ((1 << bits) - 1));
		}
		return size;
	}
}
