package com.welvilin.elvis.ringtones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url to a file over HttpURLConnection. A file left incomplete, by a failure or by the
 * callback stopping the download, is deleted, so an existing file is always a whole download.
 */
public final class HttpDownloader {
	public interface ProgressCallback {
		int getBufferSize();

		void setTotalBytes(long totalBytes);

		/**
		 * Called after each filled buffer with the bytes written so far; true stops the download.
		 */
		boolean reportProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
		// The outer finally always disconnects, whether the request fails, the callback stops or
		// the copy completes.
		try {
			if(acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int code = connection.getResponseCode();
			// Any 2xx code passes. Anything else throws before the file is opened, so an existing
			// file is left as it was.
			if(code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			final String contentType = connection.getContentType();
			if(contentType != null && unacceptableMimeTypes != null) {
				// Parameters are cut off and the case is folded, so "Audio/MPEG; charset=x" is
				// looked up as "audio/mpeg". The set must hold lower-case bare types.
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if(unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
				}
			}
			// An unknown length is reported as 0.
			callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
			final byte[] buffer = new byte[callback.getBufferSize()];
			boolean complete = false;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				long written = 0;
				int count = 0;
				while(count != -1) {
					int filled = 0;
					// The buffer is filled before each report. At the end of the stream, one last
					// shorter or empty write is made and reported.
					while(filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
						filled += count;
					}
					out.write(buffer, 0, filled);
					written += filled;
					if(callback.reportProgress(written)) {
						// Stopping leaves complete false, so the finally below deletes the partial
						// file.
						return;
					}
				}
				// Reached only at the end of the stream.
				complete = true;
			}
			finally {
				if(!complete) {
					file.delete();
				}
			}
		}
		finally {
			connection.disconnect();
		}
	}
}
