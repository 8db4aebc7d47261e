/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * in-process local broadcasts. onHandleIntent reads the request extras and calls downloadFile,
 * which holds a Wi-Fi lock, broadcasts DOWNLOADING and hands the transfer to HttpDownloader with a
 * ProgressListener that broadcasts PROGRESS. Cancel intents are read in onStartCommand on the main
 * thread, which sets volatile flags shared with the worker thread. Once the transfer returns,
 * onHandleIntent sends CANCELLED or DOWNLOADED, and downloadFile sends ERROR on an IOException.
 * Each broadcast copies the request's extras so receivers can match it to their request.
 */
package com.welvilin.elvis.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String
			EXTRA_FROM_URI = "com.welvilin.elvis.ringtones.extra.FROM_URI",
			EXTRA_TO_PATH = "com.welvilin.elvis.ringtones.extra.TO_PATH",
			EXTRA_ERROR_MESSAGE = "com.welvilin.elvis.ringtones.extra.ERROR_MESSAGE",
			EXTRA_PROGRESS_BYTES = "com.welvilin.elvis.ringtones.extra.PROGRESS_BYTES",
			EXTRA_TOTAL_BYTES = "com.welvilin.elvis.ringtones.extra.TOTAL_BYTES",
			EXTRA_TIMESTAMP = "com.welvilin.elvis.ringtones.extra.TIMESTAMP",
			EXTRA_ACCEPT_HEADER = "com.welvilin.elvis.ringtones.extra.ACCEPT_HEADER",
			EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welvilin.elvis.ringtones.extra.UNACCEPTABLE_MIME_TYPES",
			EXTRA_OVERWRITE = "com.welvilin.elvis.ringtones.extra.OVERWRITE";

	/**
	 * Actions of the local broadcasts for each stage of a request; every one also carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String
			BROADCAST_PROGRESS = "com.welvilin.elvis.ringtones.FileDownloader.broadcast.PROGRESS",
			BROADCAST_DOWNLOADING = "com.welvilin.elvis.ringtones.FileDownloader.broadcast.DOWNLOADING",
			BROADCAST_DOWNLOADED = "com.welvilin.elvis.ringtones.FileDownloader.broadcast.DOWNLOADED",
			BROADCAST_CANCELLED = "com.welvilin.elvis.ringtones.FileDownloader.broadcast.CANCELLED",
			BROADCAST_ERROR = "com.welvilin.elvis.ringtones.FileDownloader.broadcast.ERROR";

	/**
	 * Action of a cancel request; onStartCommand acts on it before the queue reaches it.
	 */
	private static final String ACTION_CANCEL = "com.welvilin.elvis.ringtones.FileDownloader.action.CANCEL";

	/**
	 * The running request's URI; volatile because onStartCommand reads it on the main thread to
	 * decide whether a cancel applies.
	 */
	private volatile String fromUri;
	/**
	 * Set by a matching cancel or by onDestroy and cleared at the start of each request;
	 * onHandleIntent checks it after the download returns.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	/**
	 * Listener of the current download; its own flag is set together with cancelled, so the
	 * downloader learns of a cancel through reportProgress while the transfer runs.
	 */
	volatile ProgressListener progressTracker;

	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file when it already exists and overwrite is false, or when the download
	 * succeeds. Returns null for a missing argument, or for an IOException after an ERROR
	 * broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent fromIntent) {
		if(fromUri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);
		// A directory target gets a file name guessed from the URL; a null guess throws
		// IllegalArgumentException.
		if(file.isDirectory()) {
			String name = URLUtil.guessFileName(fromUri, null, null);
			if(name == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, name);
		}

		// An existing file is returned as it is, with no DOWNLOADING broadcast; onHandleIntent
		// still reports it as DOWNLOADED.
		if(!overwrite) {
			if(file.exists()) {
				return file;
			}
		}

		// The lock keeps Wi-Fi fully on during the transfer; the finally block releases it on
		// every exit, including the return after an error.
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if(wifiLock != null) {
				// toggle reference counted so that we can release the lock without regard to
				// whether it was previously acquired elsewhere as well
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch(UnsupportedOperationException e) {
					// acquiring the lock may not be supported; download without it
					e.printStackTrace();
				}
			}

			final String targetPath = file.getAbsolutePath();
			// Announce the download before it starts
			Intent downloadingIntent = new Intent();
			downloadingIntent.setAction(BROADCAST_DOWNLOADING);
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if(fromIntent != null) {
				downloadingIntent.putExtras(fromIntent.getExtras());
			}
			downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadingIntent.putExtra(EXTRA_TO_PATH, targetPath);
			broadcastManager.sendBroadcast(downloadingIntent);

			// A new listener for each download, so a flag left on an earlier one cannot stop this
			// one; it is stored in the field so onStartCommand and onDestroy can flag it.
			progressTracker = new ProgressListener(fromUri, new Intent(fromIntent));
			try {
				HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressTracker);
			}
			catch(IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), fromIntent);
				return null;
			}
			return file;
		}
		finally {
			if(wifiLock != null) {
				if(wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
	}

	/**
	 * Used for a cancel request, where requestIntent is the cancel intent, and for a request found
	 * cancelled after its download.
	 */
	private void broadcastCancelled(final String fromUri, final Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null) {
			intent.putExtras(requestIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The message is an IOException's message or the invalid-parameters text.
	 */
	private void broadcastError(final String fromUri, final String errorMessage, final Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null) {
			intent.putExtras(requestIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running download is flagged as well, so its listener stops broadcasting and returns
		// true to the downloader.
		cancelled = true;
		if(progressTracker != null) {
			progressTracker.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand; it is queued only so that the service stops as an
		// IntentService does.
		if(ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// A cancel of an earlier request does not carry over to this one.
		cancelled = false;
		// Kept in fields so a cancel on the main thread can compare its URI and timestamp with
		// this request's; a missing timestamp reads as 0, which turns the timestamp check off.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without this extra, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if(fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		String fromUri = this.fromUri;
		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the file: a cancelled request never gets DOWNLOADED, even when a file
		// came back, and a cancel from onStartCommand has already sent one CANCELLED before this
		// one.
		if(cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		if(file != null) {
			// If the download wasn't cancelled and file is not null, then report it successful
			String targetPath = file.getAbsolutePath();

			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(BROADCAST_DOWNLOADED);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if(intent != null) {
				downloadedIntent.putExtras(intent.getExtras());
			}
			downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadedIntent.putExtra(EXTRA_TO_PATH, targetPath);
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the running
		// download instead of waiting behind it; every intent is still passed on to the queue.
		if(intent != null) {
			String action = intent.getAction();
			if(action != null) {
				if(action.equals(ACTION_CANCEL)) {
					String uri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					boolean cancelled = true;
					// Compared only when both are nonzero: with the request stamped 1000, a cancel
					// stamped 900 is older and is ignored, while 1000 or later cancels it.
					if(timestamp != 0 && this.timestamp != 0) {
						cancelled = timestamp >= this.timestamp;
					}
					// If uri is null or the string matches, then cancel this download.
					if(uri == null || uri.length() > 0 && uri.equals(fromUri) && cancelled) {
						// A null URI cancels whatever is running regardless of timestamps, because
						// the && terms apply only when a URI is given.
						this.cancelled = true;
						if(progressTracker != null) {
							progressTracker.cancelled = true;
						}
						// Sent at once, with the cancel intent's extras and the running request's
						// URI.
						broadcastCancelled(fromUri, intent);
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Callback for a single download that turns progress reports into PROGRESS broadcasts carrying
	 * the request's extras.
	 */
	private final class ProgressListener implements HttpDownloader.ProgressCallback {

		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getBufferSize() {
			// This is 5% of the total with a floor of 2097152: 100,000,000 bytes gives 5,000,000,
			// while 10,000,000 gives 500,000, which is raised to 2097152. totalBytes stays 0 until
			// setTotalBytes is called.
			int bufferSize = (int)(totalBytes * 0.05);
			if(bufferSize < 2097152) {
				bufferSize = 2097152;
			}
			return bufferSize;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean reportProgress(final long progressBytes) {
			// Once cancelled, no more progress is broadcast and true is returned to the
			// downloader.
			if(!cancelled) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if(requestIntent != null) {
					intent.putExtras(requestIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
	}
}
