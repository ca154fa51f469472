/*
 * Runs the background lookups behind the track-info dialog against real local servers and shadowed
 * metadata, and records every callback in results in arrival order. The tasks report back through
 * the main looper, so await() idles it until the expected number of results arrives or 20 seconds
 * pass. RemoteTrackInfoTask is checked against a working station and against each error code.
 * FileMetadataTask and AssetMetadataTask are checked for the tags they report.
 */
package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The lookups behind the track-info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Holds a ShoutcastInfo for a station result, a url and a code for an error, or a TrackInfo
	 * from the metadata tasks.
	 */
	private final List<Object> results = new ArrayList<>();

	/**
	 * onError adds two entries, the url and then the code; failures also deliver an empty info
	 * afterwards, so each failure produces three results.
	 */
	private final RemoteTrackInfoTask.DownloadCallback remote = new RemoteTrackInfoTask.DownloadCallback() {
		@Override
		public void onResult(ShoutcastInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			results.add(url);
			results.add(code);
		}
	};

	/**
	 * Idles the main looper every 20 ms until enough results arrive; the final assertion fails
	 * with the actual count if too few or too many came.
	 */
	private void await(int count) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; results.size() < count
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(count, results.size());
	}

	@Test
	public void readsTheStationStatisticsOfALiveStream() throws Exception {
		// Started with 50, 32 and a title that contains a comma; these must come back as max
		// listeners, bitrate and song title, with online 1 and no current listeners.
		try (StreamServerProcess server = new StreamServerProcess("50", "32", "Kulbir, live")) {
			new RemoteTrackInfoTask(remote).execute(server.base);
			await(1);
		}
		ShoutcastInfo info = (ShoutcastInfo) results.get(0);
		assertEquals(1, info.online);
		assertEquals(0, info.currentListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(32, info.bitrate);
		assertEquals("Kulbir, live", info.getSongTitle());
	}

	/** A station whose /7.html answers with this type and body. */
	private void failsWith(String type, String body, int code) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			// The body length is given in bytes, not characters.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		try {
			new RemoteTrackInfoTask(remote).execute(url);
			// Waits for all three entries: url, code, then the empty info.
			await(3);
		} finally {
			server.stop(0);
		}
		assertEquals(url, results.get(0));
		assertEquals(code, results.get(1));
		// The empty info must be the very instance that ShoutcastInfo.empty() returns.
		assertSame(ShoutcastInfo.empty(), results.get(2));
		// Cleared so that the next call's entries start again at index 0.
		results.clear();
	}

	@Test
	public void badPagesAudioAndNoServerAreErrors() throws Exception {
		// An HTML page without station stats gives ERROR_BAD_HTML; an audio content type gives
		// ERROR_NOT_HTML.
		failsWith("text/html", "<html><body>Station offline</body></html>", RemoteTrackInfoTask.ERROR_BAD_HTML);
		failsWith("audio/mpeg", "ID3", RemoteTrackInfoTask.ERROR_NOT_HTML);
		// The port is freed right after binding, so nothing listens on it and the connection ends
		// in ERROR_IO.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new RemoteTrackInfoTask(remote).execute("http://127.0.0.1:" + port + "/");
		await(3);
		assertEquals(RemoteTrackInfoTask.ERROR_IO, results.get(1));
	}

	@Test
	public void metadataTasksReadTheTagsOfAFileAndAnAsset() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.wav");
		DataSource fileSource = DataSource.toDataSource(file.getAbsolutePath());
		// Tags are registered under ALBUMARTIST and DATE and must come back as artist and year.
		ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Kulbir Jhinjer");
		ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
		ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_DATE, "2016");
		new FileMetadataTask(results::add).execute("file://" + file.getAbsolutePath());
		await(1);
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Kulbir Jhinjer", info.artist);
		assertEquals("Hits", info.album);
		assertEquals("2016", info.year);

		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio283364/first_song.wav");
		// An asset is keyed by its descriptor, offset and length; only an artist is registered, so
		// album comes back null.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
				asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jhinjer");
		new AssetMetadataTask(results::add).execute(asset);
		await(2);
		assertEquals("Jhinjer", ((TrackInfo) results.get(1)).artist);
		assertNull(((TrackInfo) results.get(1)).album);
	}
}
