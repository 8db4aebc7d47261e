/*
 * Checks that cancelling a download while its body is still arriving marks it cancelled, removes
 * the partial file and still lets the next queued download finish. The cache service queues two
 * downloads against a local HTTP server. Partway through the first body, that server's handler
 * feeds the downloader the second start intent and then a cancel, so both reach it while the first
 * download still reads. A local receiver records the downloader and cache broadcasts in order, and
 * they are compared at the end. A bare cancel is then sent to check that it is answered too.
 */
package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Prefix shared by the app's action, extra and broadcast names used below.
	 */
	private static final String P = "com.welvilin.elvis.ringtones.";

	@Test
	public void cancelDuringDownloadGivesCancelled() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final AppHost host = new AppHost(app);
		// A download that the cache service hands on, as the screen's download item starts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		final AudioCacheService cache = host.service(AudioCacheService.class);
		cache.setCurrentFile("audio_cache.dat", false);
		// Empties the started-service queue first, so the two intents taken after downloadFile
		// below are the two downloads.
		host.deliverStartedServices();
		final FileDownloader downloader = host.service(FileDownloader.class);
		// Port 0 lets the system pick a free port, read back through getAddress for both URLs; a
		// backlog of 0 takes the system default.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.wav";
		final String nextUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/next.wav";
		// A one-slot array, because the lambda can only capture effectively final variables and
		// the second intent is assigned after the handler is made.
		final Intent[] next = new Intent[1];
		// Sends a third of the body, has the downloader take the next download and then the screen's cancel while it
		// reads, then sends the rest.
		server.createContext("/long.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// Announces 3 MiB (3 << 20 = 3145728 bytes) but writes only 1 MiB before the cancel,
			// so the downloader is mid-read when the cancel comes.
			exchange.sendResponseHeaders(200, 3 << 20);
			final OutputStream body = exchange.getResponseBody();
			try {
				body.write(new byte[1 << 20]);
				body.flush();
				// Called on the downloader directly from the server's handler thread, with start
				// ids 99 and 100, so these reach it while the first download is still running.
				downloader.onStartCommand(next[0], 0, 99);
				// Carries the URL being read, the current time and the cache's current file name.
				downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
						.putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
						.putExtra(P + "extra.AUDIO_CACHE_FILENAME", cache.currentFilename), 0, 100);
				body.write(new byte[2 << 20]);
			}
			catch(IOException ignored) {
				// the downloader stopped reading
			}
			exchange.close();
		});
		server.createContext("/next.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// A fixed 3000-byte body with its length set, so the client sees a complete response.
			exchange.sendResponseHeaders(200, 3000);
			exchange.getResponseBody().write(new byte[3000]);
			exchange.close();
		});
		server.start();
		final List<String> actions = new ArrayList<>();
		final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		filter.addAction(P + "AudioCache.broadcast.ERROR");
		// Lets broadcasts that carry the default category match this filter as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		};
		// Registered before any download starts, so no broadcast is missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		try {
			// Each accepted URL returns true, and its download request waits among the started
			// services until it is delivered.
			assertTrue(cache.downloadFile(url));
			assertTrue(cache.downloadFile(nextUrl));
			final File target = new File(cache.getPath(url));
			// The first started intent runs now; the second is kept so the handler can pass it in
			// mid-read.
			final Intent first = shadowOf(app).getNextStartedService();
			next[0] = shadowOf(app).getNextStartedService();
			// Running the first download reaches the handler, which injects the next download and
			// the cancel; the remaining started services are then delivered.
			host.deliver(first);
			host.deliverStartedServices();
			// The queued cancel is no download request: no error follows it, and the next download still runs.
			assertEquals(actions.toString(), Arrays.asList(P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.CANCELLED",
					P + "FileDownloader.broadcast.DOWNLOADED"), actions);
			// The item states tell the two URLs apart, which the broadcast actions alone do not.
			assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
			assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(nextUrl).status);
			// The partial file is gone, so a later download does not take it for a whole one.
			assertFalse(target.exists());

			// A cancel with no extras is answered too.
			app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
			host.deliverStartedServices();
			// Four actions: the three checked above plus the answer to the bare cancel.
			assertEquals(4, actions.size());
			assertEquals(P + "FileDownloader.broadcast.CANCELLED", actions.get(3));
		}
		finally {
			// In finally, so the receiver, the cache service and the server are released even when
			// an assertion fails.
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
			cache.onDestroy();
			// stop(0) closes the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}
}
