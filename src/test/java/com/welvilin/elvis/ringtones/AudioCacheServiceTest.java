/*
 * Tests AudioCacheService against a local HTTP server that serves a fixed 3000-byte tone for most
 * paths, a 404 for /missing.wav and an HTML content type for /page.wav. A receiver collects the
 * cache's and the file downloader's local broadcasts in arrival order; actions() strips the
 * package prefix and clears the list, so each check sees only what followed the previous one. Each
 * test starts with audio_cache.dat as the current file and its startup broadcasts cleared. Intents
 * go through app.startService and AppHost delivers them, so services that one service starts also
 * run before the assertions. Some tests deliver intents one at a time to stop midway.
 */
package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name used here; actionsOf cuts exactly this much.
	 */
	private static final String P = "com.welvilin.elvis.ringtones.";
	private static final String FILE = "audio_cache.dat";
	/**
	 * Each byte is its index cast to byte, wrapping every 256 (TONE[300] is 44), so a
	 * byte-for-byte compare also catches shifted or truncated copies.
	 */
	private static final byte[] TONE = new byte[3000];

	static {
		for(int i = 0; i < TONE.length; i++) {
			TONE[i] = (byte)i;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost(app);
	/**
	 * Filled by the receiver on the main looper, which AppHost runs between deliveries.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Counts every HTTP request; atomic because the handler runs on the server's thread.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted to the code under test that checks it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port on the loopback address; url() reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			final String path = exchange.getRequestURI().getPath();
			if(path.equals("/missing.wav")) {
				// A length of -1 sends no body with the 404.
				exchange.sendResponseHeaders(404, -1);
			}
			else {
				// Only /page.wav is labelled HTML; every other path served gets an audio type.
				exchange.getResponseHeaders().set("Content-Type", path.equals("/page.wav") ? "text/html; charset=utf-8" : "audio/wav");
				// A fixed length of 3000 bytes, then the whole tone.
				exchange.sendResponseHeaders(200, TONE.length);
				exchange.getResponseBody().write(TONE);
			}
			// Closing the exchange ends the response.
			exchange.close();
		});
		server.start();
		// Covers the downloader's ERROR and six cache broadcasts.
		final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.ERROR");
		for(String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "LOADED", "DELETED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent matches only if every category it carries is in the filter, so broadcasts with
		// the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// As the screen does when it binds: the shared cache file becomes current.
		AudioCacheService.putCacheMap(FILE, null);
		service = host.service(AudioCacheService.class);
		// Makes the file current; any services this starts are delivered next and their broadcasts
		// discarded.
		service.setCurrentFile(FILE, false);
		host.deliverStartedServices();
		received.clear();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Destroyed by hand, since nothing ends the service otherwise.
		service.onDestroy();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(String action, String extra, String value) throws Exception {
		// Starts the cache with one string extra, then delivers that and every service it starts
		// in turn.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
		host.deliverStartedServices();
	}

	private static List<String> actionsOf(List<Intent> intents) {
		final List<String> actions = new ArrayList<>();
		for(Intent intent : intents) {
			actions.add(intent.getAction().substring(P.length()));
		}
		return actions;
	}

	/** The received actions without their prefix; clears the list. */
	private List<String> actions() {
		// Copied before clearing, so the returned list is not emptied.
		final List<String> actions = actionsOf(received);
		received.clear();
		return actions;
	}

	@Test
	public void downloadIsSavedAndLoadsBack() throws Exception {
		final String url = url("/tone.wav");
		start("DOWNLOAD", "FROM_URI", url);
		final CacheItem item = service.getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.cached);
		assertArrayEquals(TONE, Files.readAllBytes(new File(service.getPath(url)).toPath()));
		// The download reports first, then the cache file is saved.
		assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), actions());

		// Dropping the in-memory map forces LOAD_CACHE to read the file from disk; assertNotSame
		// then proves a new entry was built.
		AudioCacheService.putCacheMap(FILE, null);
		start("LOAD_CACHE", "FILENAME", FILE);
		assertEquals(Arrays.asList("AudioCache.broadcast.LOADED"), actions());
		final CacheItem loaded = service.getItem(url);
		assertNotSame(item, loaded);
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
		assertTrue(loaded.cached);
		assertEquals(item.fileName, loaded.fileName);
	}

	@Test
	public void downloadedItemIsAlreadyInCacheUntilDeleted() throws Exception {
		final String url = url("/tone.wav");
		start("DOWNLOAD", "FROM_URI", url);
		final String path = service.getPath(url);
		// Discards the first download's broadcasts.
		actions();
		start("DOWNLOAD", "FROM_URI", url);
		assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), actions());
		// The server still counted only the first download's request.
		assertEquals(1, requests.get());
		// Nothing was handed to the downloader, so the "Downloading" notification is not back.
		assertTrue(shadowOf(service).isForegroundStopped());

		// The service goes before the deletion reports back; the entry still records it.
		final AudioCacheMap map = service.cacheMap;
		// Only the DELETE is delivered, so anything it starts stays queued until the wait below.
		app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
		host.deliver(shadowOf(app).getNextStartedService());
		// The wait delivers the rest, and the deletion's result arrives after onDestroy.
		service.onDestroy();
		host.await(() -> !received.isEmpty());
		assertEquals(Arrays.asList("AudioCache.broadcast.DELETED"), actions());
		assertFalse(new File(path).exists());
		// The map captured before the service went is the one that records the deletion.
		assertFalse(map.getItem(url).cached);
	}

	@Test
	public void changeDuringSaveIsSavedNext() throws Exception {
		final String url = url("/late.wav");
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		// Delivering only the SAVE_CACHE leaves the saver's intent next in the queue.
		host.deliver(shadowOf(app).getNextStartedService());
		// The saver writes the file, as its worker thread would; its result waits on the main looper when the entry changes.
		host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		service.setStatus(url, CacheItem.Status.QUEUED);
		// ONLY_IF_CHANGED saves again here because the QUEUED entry came after the first save
		// began.
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.ONLY_IF_CHANGED", true));
		host.deliverStartedServices();
		assertEquals(Arrays.asList("AudioCache.broadcast.SAVED", "AudioCache.broadcast.SAVED"), actions());
		// A fresh map loaded from disk shows what the last save wrote.
		final AudioCacheMap saved = new AudioCacheMap(null);
		assertEquals("LOADED", AudioCacheLoader.load(app, FILE, saved));
		assertEquals(CacheItem.Status.QUEUED, saved.getStatus(url));
	}

	@Test
	public void downloadEndingAfterFileSwitchIsRecordedInItsFile() throws Exception {
		final String url = url("/tone.wav");
		final String queuedUrl = url("/queued.wav");
		// A second entry, to check that the switched-away file keeps more than the download.
		service.setStatus(queuedUrl, CacheItem.Status.QUEUED);
		app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
		// The download is delivered but not run, so it ends only after the switch.
		host.deliver(shadowOf(app).getNextStartedService());
		// Held to check that the old map is let go.
		final AudioCacheMap previous = service.cacheMap;
		// As the screen does when the service holds another cache file; the download is still queued.
		service.saveCache(FILE);
		service.unloadCache(FILE);
		service.setCurrentFile("next.dat", false);
		host.deliverStartedServices();
		// The switched-away map no longer has a status listener.
		assertNull(previous.statusListener);
		// The new current file never holds the download.
		assertFalse(service.hasItem(url));
		assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
		final AudioCacheMap saved = new AudioCacheMap(null);
		assertEquals("LOADED", AudioCacheLoader.load(app, FILE, saved));
		assertEquals(CacheItem.Status.QUEUED, saved.getStatus(queuedUrl));
		// The download's result went to audio_cache.dat although next.dat was current by then.
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
		assertTrue(saved.isReady(url));
		assertArrayEquals(TONE, Files.readAllBytes(new File(saved.getFilePath(url)).toPath()));
	}

	@Test
	public void refusedDownloadsGiveErrors() throws Exception {
		// Each case pairs a path with text both error messages must hold: the HTML content type,
		// or the 404 status.
		for(String[] c : new String[][] {{"/page.wav", "text/html"}, {"/missing.wav", "404"}}) {
			final String url = url(c[0]);
			start("DOWNLOAD", "FROM_URI", url);
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			// A refused download leaves no file behind.
			assertFalse(new File(service.getPath(url)).exists());
			// FileDownloader's ERROR carries the message, and the service's ERROR forwards it as FILE.
			assertEquals(Arrays.asList("FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED"), actionsOf(received));
			assertTrue(received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
			assertTrue(received.get(1).getStringExtra(P + "extra.FILE").contains(c[1]));
			received.clear();
		}
	}

	/** Saves a cache file holding one downloaded entry, and leaves it unloaded. */
	private void writeCacheFile(String filename, String url) throws Exception {
		// Built outside any service, with one entry at path other.wav.
		final AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(url, "other.wav");
		map.setFlag(url, true);
		// The saver finds the map to write under this filename.
		AudioCacheService.putCacheMap(filename, map);
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", filename));
		host.deliverStartedServices();
		// Removing it again makes a later load read the file from disk.
		AudioCacheService.putCacheMap(filename, null);
	}

	@Test
	public void loadOfAnotherCacheFileMakesItCurrent() throws Exception {
		final String otherUrl = url("/other.wav");
		writeCacheFile("other_cache.dat", otherUrl);
		start("LOAD_CACHE", "FILENAME", "other_cache.dat");
		assertEquals(Arrays.asList("AudioCache.broadcast.LOADED"), actions());
		assertEquals("other_cache.dat", service.currentFilename);
		// The loaded file's entry is ready as soon as the file is current.
		assertTrue(service.isReady(otherUrl));
	}

	@Test
	public void mergeAndDeleteFoldsOtherCacheFileIn() throws Exception {
		// The file to fold into audio_cache.dat.
		final String other = "Audio502364_cache.dat";
		final String otherUrl = url("/other.wav");
		writeCacheFile(other, otherUrl);
		// An entry the current map already holds, to check the merge keeps it.
		service.setStatus(url("/tone.wav"), CacheItem.Status.QUEUED);

		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", other)
				.putExtra(P + "extra.MERGE_AND_DELETE", true));
		host.deliverStartedServices();
		// Deletion of the merged file is awaited, then its name counts as not found and its map is
		// gone.
		host.await(() -> !app.getFileStreamPath(other).exists());
		assertTrue(AudioCacheService.isNotFound(app, other));
		assertNull(AudioCacheService.getCacheMap(other));
		// The merged entries land in the map already current, not a replacement.
		assertSame(service.cacheMap, AudioCacheService.getCacheMap(FILE));
		assertTrue(service.isReady(otherUrl));
		assertTrue(service.hasItem(url("/tone.wav")));
	}
}
