package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
	private HttpServer server;
	private volatile String page;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			final byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private StreamMetadata fetch() throws Exception {
		final AtomicReference<StreamMetadata> result = new AtomicReference<>();
		new ShoutcastMetadataTask(result::set).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
		host.await(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void shoutcastTaskReadsTheStatusPage() throws Exception {
		page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,500,9,128,Band - Song, Live</body></html>";
		final StreamMetadata metadata = fetch();
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.serverStatus);
		assertEquals(30, metadata.peakListeners);
		assertEquals(500, metadata.maxListeners);
		assertEquals(9, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Band - Song, Live", metadata.getSongTitle());

		page = "<html><body>Server is down</body></html>";
		assertSame(StreamMetadata.empty(), fetch());
		page = "<html><body>12,1,x,500,9,128,Song</body></html>";
		assertSame(StreamMetadata.empty(), fetch());
	}
}
