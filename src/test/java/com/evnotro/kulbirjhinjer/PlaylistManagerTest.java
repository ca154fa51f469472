/*
 * Runs each screen's playlist manager service through expand, save, load and cancel under
 * Robolectric, once for each row of screens(). listen() finds the manager class by the screen id
 * and records every outcome broadcast under the screen's prefix. call() reaches the manager's
 * static setter, getter and status reader by reflection, because their names differ between
 * screens. run() builds a fresh IntentService for every intent, has it handle that one intent,
 * then destroys it. State between steps therefore lives only in the manager's static playlist and
 * status and in the saved file.
 */
package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Drives each screen's playlist manager with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys carry no screen id, unlike actions and broadcasts, so every manager reads the
	 * same names, such as EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.";

	/**
	 * Each row holds the screen id, the track count expected after expanding, and the names of
	 * that manager's static setter, getter and status reader; {0} labels each run with the screen
	 * id.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "283364", 6, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus" },
				{ "283372", 3, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus" },
				{ "283379", 3, "setCurrentPlaylist", "getCurrentPlaylist", "getStatus" },
				{ "283391", 3, "setLoadedPlaylist", "getLoadedPlaylist", "getStatus" },
				{ "283393", 3, "setLoadedPlaylist", "getLoadedPlaylist", "getStatus" },
				{ "283394", 4, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus" } });
	}

	private final String screen, setter, getter, statusReader;
	private final int tracks;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in delivery order by the receiver from listen(); only load() clears it, so before a
	 * load it holds everything sent since the test began.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Class<? extends IntentService> manager;

	public PlaylistManagerTest(String screen, int tracks, String setter, String getter, String statusReader) {
		this.screen = screen;
		this.tracks = tracks;
		this.setter = setter;
		this.getter = getter;
		this.statusReader = statusReader;
	}

	/**
	 * Registers the receiver before any test sends an intent, so the first broadcast of every test
	 * is caught.
	 */
	@Before
	@SuppressWarnings("unchecked")
	public void listen() throws Exception {
		manager = (Class<? extends IntentService>) Class.forName(
				"com.evnotro.kulbirjhinjer.Audio" + screen + "_PlaylistManager");
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix() + "broadcast." + b);
		}
		// An intent's categories must all appear in the filter, so broadcasts sent with
		// CATEGORY_DEFAULT match only because it is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Actions and broadcasts are this prefix plus "action." or "broadcast."; for screen 283372 it
	 * is com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.
	 */
	private String prefix() {
		return "com.evnotro.kulbirjhinjer.Audio" + screen + ".PlaylistManager.";
	}

	/**
	 * The manager's file in the app's files directory, for example Audio283372_playlist.json;
	 * tests check for it with getFileStreamPath.
	 */
	private String filename() {
		return "Audio" + screen + "_playlist.json";
	}

	/**
	 * Takes the first declared method with this name and argument count, ignoring parameter types,
	 * and invokes it with a null target, so the named methods must be static and not overloaded by
	 * count.
	 */
	private Object call(String method, Object... args) throws Exception {
		for (Method m : manager.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				// Lets methods that are not public be invoked as well.
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * A new service handles each intent on the test thread and is destroyed at once, so no
	 * instance state carries over from one run to the next.
	 */
	private void run(Intent intent) {
		intent.setClass(app, manager);
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
	}

	/**
	 * Every action names the same file, so LOAD reads what EXPAND saved.
	 */
	private Intent action(String name) {
		return new Intent(prefix() + "action." + name).putExtra(EXTRA + "FILENAME", filename());
	}

	private List<String> received() {
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Strips the prefix and "broadcast.", so
			// com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.broadcast.PLAYLIST_SAVED
			// becomes PLAYLIST_SAVED.
			names.add(intent.getAction().substring(prefix().length() + "broadcast.".length()));
		}
		return names;
	}

	/**
	 * A single run does both jobs, because expand() sets SAVE_AFTER_EXPANDING.
	 */
	private void expandAndSave() throws Exception {
		run(expand());
	}

	/** The EXPAND intent the screen sends, after handing the manager its seed playlist. */
	private Intent expand() throws Exception {
		// The seed carries only an id, an owner and a repeat mode; the tests expect all three to
		// survive expansion, saving and loading.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		seed.id = "Audio" + screen + "/playlist";
		seed.ownerName = "com.evnotro.kulbirjhinjer.Audio" + screen;
		seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The seed must be handed to the manager before the EXPAND intent runs, because the intent
		// carries only resource ids and flags.
		call(setter, seed.build());
		String arrays = "com.evnotro.kulbirjhinjer.R$array";
		// Array resource ids are read from the generated R$array class by field name, for example
		// Audio283364_track_files.
		Class<?> r = Class.forName(arrays);
		Intent expand = action("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Each pair turns into an extra and a field: FILES becomes EXTRA + "FILES_RES_ID" holding
		// R.array.Audio<screen>_track_files.
		for (String[] pair : new String[][] { { "FILES", "files" }, { "TITLES", "titles" },
				{ "DESCRIPTIONS", "descriptions" }, { "TRACK_TYPES", "types" } }) {
			expand.putExtra(EXTRA + pair[0] + "_RES_ID",
					r.getField("Audio" + screen + "_track_" + pair[1]).getInt(null));
		}
		return expand.setClass(app, manager);
	}

	/**
	 * Clears earlier broadcasts so that received() shows only what this load sent, then returns
	 * the status the manager reports afterwards.
	 */
	private PlaylistStatus load(long maxAge) throws Exception {
		broadcasts.clear();
		run(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		return (PlaylistStatus) call(statusReader, app);
	}

	@Test
	public void expandsSavesAndLoadsBackWithinADay() throws Exception {
		expandAndSave();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
		// The first broadcast, PLAYLIST_EXPANDED, must name the seed's id.
		assertEquals("Audio" + screen + "/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, call(statusReader, app));
		Playlist expanded = (Playlist) call(getter);
		// The count comes from the screens() row, so each screen's arrays must hold exactly that
		// many entries.
		assertEquals(tracks, expanded.size());
		assertEquals("Audio" + screen, expanded.folder);
		assertEquals("first song", expanded.getItem(0).title);
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		assertEquals("com.evnotro.kulbirjhinjer.Audio" + screen, expanded.ownerName);
		assertTrue(app.getFileStreamPath(filename()).exists());

		// Clearing the in-memory playlist makes the next load prove it read the file; the cast
		// keeps null as a single argument instead of a null varargs array.
		call(setter, (Playlist) null);
		// A one-day limit, 24 × 60 × 60 × 1000 = 86,400,000 ms, against a file written moments ago
		// gives FRESH.
		assertEquals(PlaylistStatus.FRESH, load(24L * 60 * 60 * 1000));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
		Playlist loaded = (Playlist) call(getter);
		assertTrue(loaded.matches(expanded));
		assertEquals(tracks, loaded.size());
		assertEquals(expanded.urlAt(tracks - 1), loaded.urlAt(tracks - 1));
		assertEquals(expanded.getItem(tracks - 1).type, loaded.getItem(tracks - 1).type);
	}

	@Test
	public void staleMissingAndCorruptFilesAreNotLoaded() throws Exception {
		// With no file yet, even a limit of 0 gives NOT_FOUND, with the status named in the
		// broadcast.
		assertEquals(PlaylistStatus.NOT_FOUND, load(0));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

		expandAndSave();
		File file = app.getFileStreamPath(filename());
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
		// Backdating the stored timestamp by 25 hours makes the file one hour older than the
		// 24-hour limit, so the load gives STALE.
		json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		write(file, json.toString());
		assertEquals(PlaylistStatus.STALE, load(24L * 60 * 60 * 1000));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
		// A max age of 0, as the service's load intent sends, takes the old file.
		assertEquals(PlaylistStatus.FRESH, load(0));
		assertNotNull(call(getter));

		// Truncated JSON gives ERROR_LOADING rather than NOT_FOUND, because the file exists.
		write(file, "{\"timestamp\": 1, \"items\": [");
		assertEquals(PlaylistStatus.ERROR_LOADING, load(0));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
		assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void anExpandAfterACancelReportsTheCancelOnce() throws Exception {
		// Building the controller with EXPAND queues that intent, but nothing handles it yet.
		IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, expand()).create();
		// CANCEL arrives through onStartCommand before the pending EXPAND is handled; the expected
		// outcome is a single ERROR broadcast and CANCELLED_EXPANDING, never PLAYLIST_EXPANDED.
		service.get().onStartCommand(action("CANCEL").setClass(app, manager), 0, 1);
		service.handleIntent();
		assertEquals(Arrays.asList("ERROR"), received());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(statusReader, app));
	}

	/**
	 * Replaces the whole file with UTF-8 text; the tests use it to backdate and to corrupt the
	 * saved playlist.
	 */
	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
