/*
 * Runs the download cache service under Robolectric against a local stream server that is started
 * once for the whole class. It records the short names of the cache's local broadcasts. Each test
 * gets a fresh AndroidHost and cache, and sends requests either as start intents through send() or
 * as direct calls on the service. pumpUntil then drives the host until the expected broadcast or
 * status appears. The index test simulates a new process by shutting the host down and calling
 * start() again.
 */
package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Drives the download cache through its intents and bound methods, against the stream stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.evnotro.kulbirjhinjer.";
	/**
	 * Shared by every test: opened in startServer and closed in stopServer.
	 */
	private static StreamServerProcess server;

	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Holds the most recent ERROR broadcast so its extras can be checked.
	 */
	private Intent error;
	private AndroidHost host;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StreamServerProcess();
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@Before
	public void create() {
		start();
		IntentFilter filter = new IntentFilter();
		// Listens for each cache outcome the tests wait on, under the AudioCache.broadcast. action
		// prefix.
		for (String b : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" }) {
			filter.addAction(P + "AudioCache.broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the common prefix, so entries read as DOWNLOADED, ERROR and the like.
				broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
				// Other broadcasts leave the last error in place.
				error = intent.getAction().endsWith(".ERROR") ? intent : error;
			}
		}, filter);
	}

	/** A new process: its own services, and no cache index registered yet. */
	private void start() {
		AudioCacheService.registerCache("audio_cache.dat", null);
		host = new AndroidHost();
		app = host.app;
		// host.service returns the controller that the bind registration created, so intents and
		// direct calls reach one instance.
		controller = host.service(AudioCacheService.class);
		cache = controller.get();
	}

	@After
	public void destroy() {
		host.shutdown();
	}

	/** Starts the services the cache asked for, as the system would, until the condition holds. */
	private void pumpUntil(BooleanSupplier condition) throws Exception {
		// Turns the host's false result after 20 seconds into a test failure.
		assertTrue("timed out", host.settleUntil(condition));
	}

	private void send(String action, String url) {
		// startCommand delivers the intent straight to the service, not through the
		// started-service queue that settle drains.
		controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url))
				.startCommand(0, 1);
	}

	private String download() throws Exception {
		String url = server.base + "files/download.wav";
		send("DOWNLOAD", url);
		pumpUntil(() -> broadcasts.contains("DOWNLOADED"));
		return url;
	}

	@Test
	public void downloadsOnceThenFindsItInTheCacheAndDeletes() throws Exception {
		String url = download();
		File file = new File(cache.getCachedPath(url));
		assertTrue(cache.isInCache(url));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(url).status);
		// The cached file must be as long as the server's stub file.
		assertEquals(new File("stubs/files/download.wav").length(), file.length());

		// A second request for a downloaded file reports ALREADY_IN_CACHE and moves the item to
		// READY.
		send("DOWNLOAD", url);
		pumpUntil(() -> broadcasts.contains("ALREADY_IN_CACHE"));
		assertEquals(CacheItem.CacheItemStatus.READY, cache.getCacheItem(url).status);
		// The foreground state entered for the download must have been left again.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Deleting removes both the index entry and the file on disk.
		send("DELETE", url);
		pumpUntil(() -> broadcasts.contains("DELETED"));
		assertFalse(cache.isInCache(url));
		assertFalse(file.exists());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		String url = server.base + "7.html";
		send("DOWNLOAD", url);
		pumpUntil(() -> broadcasts.contains("ERROR"));
		assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(url).status);
		assertEquals(url, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		// A refused answer leaves no file at the cached path.
		assertFalse(new File(cache.getCachedPath(url)).exists());
	}

	@Test
	public void aRunningDownloadIsCancelled() throws Exception {
		String url = server.base;
		// downloadFile is the bound call. The test waits for DOWNLOADING so that it cancels a
		// download that is actually running.
		assertTrue(cache.downloadFile(url));
		pumpUntil(() -> cache.getCacheItem(url).status == CacheItem.CacheItemStatus.DOWNLOADING);
		cache.cancelDownload(url);
		pumpUntil(() -> cache.getCacheItem(url).status == CacheItem.CacheItemStatus.CANCELLED);
		assertFalse(cache.isInCache(url));
		// No partial file with the .part suffix is left behind.
		assertFalse(new File(cache.getCachedPath(url) + ".part").exists());
	}

	@Test
	public void theIndexIsSavedLoadedBackAndAnOldOneMergedIn() throws Exception {
		// No index file exists yet, so switching to it ends in an ERROR broadcast, which the test
		// waits out.
		cache.switchCache("audio_cache.dat");
		pumpUntil(() -> broadcasts.contains("ERROR"));
		String url = download();
		// The finished download makes the cache write its index, which is announced by SAVED.
		pumpUntil(() -> broadcasts.contains("SAVED"));

		// A second index in another file holds one flagged entry for merging later.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath("http://127.0.0.1/old.wav", "/old.wav");
		old.setFlag("http://127.0.0.1/old.wav", true);
		old.save(app, "Audio283364_cache.dat");

		// Shutting down and calling start() again gives a new host and service that know nothing
		// of the download until the index is loaded.
		host.shutdown();
		start();
		broadcasts.clear();
		cache.switchCache("audio_cache.dat");
		pumpUntil(() -> broadcasts.contains("LOADED"));
		assertTrue(cache.isInCache(url));

		cache.mergeAndDeleteCache("Audio283364_cache.dat");
		// The merge must both add the old entry and delete the old index file.
		pumpUntil(() -> cache.isInCache("http://127.0.0.1/old.wav") && !app.getFileStreamPath("Audio283364_cache.dat").exists());
		assertTrue(cache.isInCache(url));
		// With the old file gone, a second merge starts no service.
		cache.mergeAndDeleteCache("Audio283364_cache.dat");
		assertTrue(shadowOf(app).getNextStartedService() == null);
	}
}
