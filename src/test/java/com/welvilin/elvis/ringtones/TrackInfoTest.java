/*
 * Checks the stream metadata tasks against a local HTTP server, then the track info dialog of the
 * ringtone screen under Robolectric. Each test gets its own server, and it answers any path with
 * the bytes stored under that path in the shared map. The fetch helper runs a task with a callback
 * that fills an atomic holder, and waits on the host until the result arrives. The dialog tests
 * start the screen through the ringtone test helpers and pick the track info entry from a row
 * menu.
 */
package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
	private HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so the task URLs read it back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final byte[] body = files.get(exchange.getRequestURI().getPath());
			// The exact body length is sent, so the response ends after the stored bytes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Serves the body at the path and runs the task on the url of that path. */
	private StreamMetadata fetch(Function<OnTaskFinishedCallback, MetadataTask<String>> newTask, String servedPath, String path, byte[] body) throws Exception {
		// For the status task the served path differs from the requested one: a request for the
		// stream URL must lead the task to fetch the status page from the same host.
		files.put(servedPath, body);
		final AtomicReference<StreamMetadata> result = new AtomicReference<>();
		newTask.apply(result::set).execute("http://127.0.0.1:" + server.getAddress().getPort() + path);
		// Waits until the callback has set a non-null result, since the task finishes off the test
		// thread.
		host.await(() -> result.get() != null);
		return result.get();
	}

	private StreamMetadata fetchStatus(String page) throws Exception {
		return fetch(ShoutcastMetadataTask::new, "/7.html", "/;stream.mp3", page.getBytes(StandardCharsets.UTF_8));
	}

	private String fetchTitle(String path, byte[] body) throws Exception {
		return fetch(RemoteMetadataTask::new, path, path, body).getSongTitle();
	}

	@Test
	public void shoutcastTaskReadsTheStatusPage() throws Exception {
		// The body holds seven comma-separated fields: listeners, status, peak, max, unique,
		// bitrate, then a title that may itself contain commas.
		final StreamMetadata metadata = fetchStatus("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,500,9,128,Band - Song, Live</body></html>");
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.serverStatus);
		assertEquals(30, metadata.peakListeners);
		assertEquals(500, metadata.maxListeners);
		assertEquals(9, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Band - Song, Live", metadata.getSongTitle());

		// A page without the field list, or one with a non-numeric field ("x"), yields the shared
		// empty instance.
		assertSame(StreamMetadata.empty(), fetchStatus("<html><body>Server is down</body></html>"));
		assertSame(StreamMetadata.empty(), fetchStatus("<html><body>12,1,x,500,9,128,Song</body></html>"));
	}

	@Test
	public void remoteTaskReadsPlaylistAndId3Titles() throws Exception {
		assertEquals("First Song", fetchTitle("/list.m3u", "#EXTM3U\n#EXTINF:123,First Song\nhttp://127.0.0.1/a.mp3\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals("Pls Song", fetchTitle("/list.pls", "[playlist]\nFile1=http://127.0.0.1/a.mp3\nTitle1=Pls Song\nNumberOfEntries=1\n".getBytes(StandardCharsets.UTF_8)));
		// A leading zero byte is the ID3 text encoding marker, followed by the title text.
		final byte[] frame = "\0Tagged Song".getBytes(StandardCharsets.ISO_8859_1);
		final ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		// ID3v2.3 header, then a TIT2 frame header. The tag size is the 10-byte frame header plus
		// 12 frame bytes, so 22, which fits in the last size byte.
		mp3.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (10 + frame.length), 'T', 'I', 'T', '2', 0, 0, 0, (byte) frame.length, 0, 0 });
		mp3.write(frame);
		mp3.write(new byte[64]);
		assertEquals("Tagged Song", fetchTitle("/song.mp3", mp3.toByteArray()));
		// Bytes with no tag or playlist give an empty title, not null.
		assertEquals("", fetchTitle("/plain.mp3", new byte[64]));
	}

	@Test
	public void trackInfoOfABundledTrackShowsTitleAndDescription() throws Exception {
		final Audio502364 activity = SetRingtoneTest.startScreen(host);
		SetRingtoneTest.chooseFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
		// The dialog appears only after the lookup, so the test waits for its title view.
		host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Middle Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A clear 660 Hz tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// A bundled track has no stream status, so that text is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
		// The lookup task waits until the dialog is cancelled
		final List<Runnable> held = new ArrayList<>();
		// Queued tasks are held back rather than run, so the progress dialog can be cancelled
		// first.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		final Audio502364 activity = SetRingtoneTest.startScreen(host);
		SetRingtoneTest.chooseFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		progress.cancel();
		AppHost.idleMain();
		// The lookup now finishes after the cancel, and its result must be dropped.
		for (Runnable task : held) {
			task.run();
		}
		AppHost.idleMain();
		assertFalse(progress.isShowing());
		// No info dialog replaced the progress dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}
}
