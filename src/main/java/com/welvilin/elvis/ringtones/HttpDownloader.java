package com.welvilin.elvis.ringtones;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: issue 6.
public final class HttpDownloader {
	public interface ProgressCallback {
		int getBufferSize();
		void setTotalBytes(long totalBytes);
		boolean reportProgress(long progressBytes);
	}
	public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException { }
}
