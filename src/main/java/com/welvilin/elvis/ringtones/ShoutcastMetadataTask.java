package com.welvilin.elvis.ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the 7.html status page of the stream's server: its body holds current listeners,
 * server status, peak listeners, max listeners, unique listeners, bitrate and the song title,
 * comma-separated. A page that does not parse gives StreamMetadata.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

	/**
	 * The callback is handed to MetadataTask, which reports the result of doInBackground.
	 */
	public ShoutcastMetadataTask(final OnTaskFinishedCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(final String... params) {
		// No URL, or a null one, gives the shared empty metadata rather than an exception.
		if (params == null || params.length == 0 || params[0] == null) {
			return StreamMetadata.empty();
		}

		HttpURLConnection connection = null;
		try {
			final URL streamUrl = new URL(params[0]);
			final URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) pageUrl.openConnection();
			// The server sends the stream itself, not the page, to a client that is not a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			try {
				final byte[] buffer = new byte[4096];
				int count;
				// A cancelled task stops reading but still parses what it has, so a page cut off
				// before </body> gives empty().
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
			}
			finally {
				in.close();
			}

			// The body is decoded as UTF-8 whatever charset the server names.
			return parse(page.toString("UTF-8"));
		}
		catch (IOException e) {
			// Any connection or read failure gives empty() instead of an exception.
			e.printStackTrace();
			return StreamMetadata.empty();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static StreamMetadata parse(final String html) {
		// The lower-case copy is used only to find the tags. The fields are cut from the original
		// text, so the title keeps its case.
		final String lower = html.toLowerCase(Locale.US);
		final int bodyTag = lower.indexOf("<body");
		// start is the '>' that closes the body tag, so the body text begins at start + 1.
		final int start = (bodyTag >= 0 ? lower.indexOf('>', bodyTag) : -1);
		// indexOf from -1 searches from 0, so a page without a body tag can still find end; the
		// check below tests start as well.
		final int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return StreamMetadata.empty();
		}

		// The song title may itself hold commas
		final String[] fields = html.substring(start + 1, end).split(",", 7);
		if (fields.length < 7) {
			return StreamMetadata.empty();
		}

		try {
			// "3,1,10,100,5,128,Song, Part 2" gives the title "Song, Part 2" and a bitrate of 128.
			final StreamMetadata metadata = new StreamMetadata(fields[6].trim());
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.serverStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		}
		catch (NumberFormatException e) {
			// One figure that is not a number drops the whole page, title included.
			return StreamMetadata.empty();
		}
	}
}
