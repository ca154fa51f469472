/*
 * Drives each audio screen activity under Robolectric as a user would, through list rows, buttons,
 * options and context menus. It checks what reaches the AudioService, the views, toasts, dialogs
 * and local broadcasts. A new AndroidHost for each test provides the application, the started
 * services and settle(), which lets queued work finish. Every action helper settles before it
 * returns, so the checks that follow see its effects. open(), close() and rotate() replace
 * controller and screen, which lets a test restart the activity and see what survives.
 */
package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every screen's jobs, driven as a user does from its launcher entry. Rows are picked by track
 * type from the screen's own list; a type the screen lacks is left out for it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
	/**
	 * Every app broadcast action starts with this prefix; listen() adds it to the filter and
	 * strips it from the recorded names.
	 */
	private static final String PREFIX = "com.evnotro.kulbirjhinjer.";

	/**
	 * Each row holds the activity class, the action bar title (also used as the run name), and the
	 * titles listed after the two shared songs.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio283364.class, "Kulbir Jhinjer Hits", List.of("Intro", "Saved song", "Download", "Live radio") },
				{ Audio283372.class, "Kulbir Jhinjer Bhangra", List.of("Bhangra mix") },
				{ Audio283379.class, "Kulbir Jhinjer Live", List.of("Live radio") },
				{ Audio283391.class, "Kulbir Jhinjer Duets", List.of("Saved duet") },
				{ Audio283393.class, "Kulbir Jhinjer Classics", List.of("Classic") },
				{ Audio283394.class, "Kulbir Jhinjer Radio", List.of("Radio edit", "Live radio") } });
	}

	private final Class<? extends AppCompatActivity> type;
	private final String name;
	private final String title;
	/**
	 * Every screen's list starts with these two titles; the constructor adds the screen's own
	 * titles after them.
	 */
	private final List<String> rows = new ArrayList<>(List.of("first song", "second song"));
	private AndroidHost host;
	private ActivityController<? extends AppCompatActivity> controller;
	private AppCompatActivity screen;

	public ScreenJobsTest(Class<? extends AppCompatActivity> type, String title, List<String> moreRows) {
		this.type = type;
		this.name = type.getSimpleName();
		this.title = title;
		rows.addAll(moreRows);
	}

	/**
	 * The host must exist before open(), because open() settles through it.
	 */
	@Before
	public void start() {
		host = new AndroidHost();
		open();
	}

	private void open() {
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private void open(Intent launch) {
		// setup() runs the activity through create, start, resume and visible before the screen is
		// read.
		controller = Robolectric.buildActivity(type, launch).setup();
		screen = controller.get();
		host.settle();
	}

	private void close() {
		// Settling after destroy lets work the teardown queued finish before the next open or the
		// host shutdown.
		controller.pause().stop().destroy();
		host.settle();
	}

	@After
	public void stop() {
		// Closes before shutting the host down, because close() still settles through the host.
		close();
		host.shutdown();
	}

	private RecyclerView list() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// A fixed, tall layout makes the RecyclerView bind a child for every row of even the
		// longest list before children are counted or clicked.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		return list;
	}

	private List<String> rows() {
		RecyclerView list = list();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
		}
		return titles;
	}

	private View row(int index) {
		return list().getChildAt(index);
	}

	private AudioItem item(int index) {
		// The position is an adapter position, so it must match the order of the child views used
		// by row().
		return (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(index);
	}

	/** The first row of this type, or -1 when the screen's list has none. */
	private int rowOf(AudioItem.Type type) {
		// Walks adapter positions and calls list() on each pass, so the list is laid out again
		// every time.
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			if (item(i).type == type) {
				return i;
			}
		}
		return -1;
	}

	private void play(int index) {
		row(index).performClick();
		host.settle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	/** An options menu entry that the screen handles itself. */
	private void menu(int id) {
		// clickMenuItem reports whether the activity handled the item, so an id the screen ignores
		// fails here.
		assertTrue(shadowOf(screen).clickMenuItem(id));
		host.settle();
	}

	/** An options menu entry that the screen also passes on to its base class. */
	private void menuPassedOn(int id) {
		// The result isn't checked, because an id passed on to the base class may report false.
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	/** Long-presses a row and picks the context menu entry with this title. */
	private void contextMenu(int index, int titleRes) {
		// Builds the menu the row would show on a long press and matches entries by their text, so
		// the string resource must equal the entry title exactly.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		String entry = screen.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (entry.contentEquals(item.getTitle())) {
				screen.onContextItemSelected(item);
				host.settle();
				return;
			}
		}
		throw new AssertionError("No context menu entry " + entry);
	}

	/** Records the app's local broadcasts with these actions, after the app's prefix. */
	private List<String> listen(String... actions) {
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(PREFIX + action);
		}
		// Same rule as for any filter: broadcasts that carry CATEGORY_DEFAULT match only because
		// it is listed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Callers compare against names without the prefix, such as
				// SetRingtoneService.RINGTONE_SET.
				heard.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		// The list fills as broadcasts arrive, so callers read it only after a settle.
		return heard;
	}

	private String managerBroadcast(String what) {
		// For Audio283372 this gives Audio283372.PlaylistManager.broadcast.<what>, which matches
		// after PREFIX in listen().
		return name + ".PlaylistManager.broadcast." + what;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private AudioService service() {
		return host.service(AudioService.class).get();
	}

	@Test
	public void listsItsPlaylistExpandedAndSavedThenLoadsItBack() {
		assertEquals(title, screen.getSupportActionBar().getTitle());
		assertEquals(rows, rows());
		// The first open expanded the playlist and saved it under the screen's simple class name.
		assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());

		close();
		// Listening starts while the screen is closed, so only the reopen is heard, and it must
		// load the saved file rather than expand again.
		List<String> results = listen(managerBroadcast("PLAYLIST_LOADED"), managerBroadcast("PLAYLIST_EXPANDED"));
		open();
		assertEquals(List.of(managerBroadcast("PLAYLIST_LOADED")), results);
		assertEquals(rows, rows());
	}

	@Test
	public void startsTheTrackItsLaunchAsksFor() {
		close();
		// AutoPlayTrack 1 asks the screen to start the second row as soon as it launches.
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("AutoPlayTrack", 1));
		assertTrue(service().isPlaying());
		assertEquals("second song", text(R.id.track_title));
	}

	@Test
	public void playsPausesResumesSkipsSeeksAndStops() {
		play(1);
		assertEquals("second song", text(R.id.track_title));
		assertEquals("3:00", text(R.id.time_total));
		assertTrue(service().isPlaying());

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(1, service().getPlaylist().getCurrentIndex());

		click(R.id.next);
		// rows.get(2) is the first of the screen's own titles, the row after the two shared songs.
		assertEquals(rows.get(2), text(R.id.track_title));
		// Two steps back from index 2 reach the first song.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("first song", text(R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A user drag (fromUser true) to 65000 ms must seek the service and show 1:05, that is 65
		// seconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		host.settle();
		assertEquals("1:05", text(R.id.time_current));
		assertTrue(service().getPosition() >= 65000);

		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void movesToTheNextTrackWhenOneEnds() {
		play(0);
		// Idling the main looper one second past TRACK_MILLIS lets the playing track end; the
		// service then moves to index 1 and keeps playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndroidHost.TRACK_MILLIS + 1000));
		host.settle();
		assertEquals("second song", text(R.id.track_title));
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertTrue(service().isPlaying());
	}

	/** The options menu as the toolbar shows it, prepared by the screen. */
	private Menu optionsMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * The mode entries sit in the parent item's submenu, not at the top level of the menu.
	 */
	private static boolean checked(Menu menu, int parent, int id) {
		return menu.findItem(parent).getSubMenu().findItem(id).isChecked();
	}

	@Test
	public void shuffleAndRepeatFollowButtonsAndMenuAndOutliveARestart() {
		play(0);
		// Turning shuffle on from the indicator also shows a toast saying so.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// The shuffle entries go through menuPassedOn, because the screen passes them on to its
		// base class.
		menuPassedOn(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		menuPassedOn(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

		// After the restart, the checked menu entries and the service's repeat mode must still
		// show shuffle on and repeat all.
		close();
		open();
		Menu menu = optionsMenu();
		assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_on));
		assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	/** Asks for a row's track info and returns the dialog that shows it. */
	private Dialog trackInfo(int index) throws InterruptedException {
		contextMenu(index, R.string.audio_context_menu_track_info);
		// The dialog counts as ready only once it is showing its title view, which can be later
		// than when the menu entry is picked.
		assertTrue(host.settleUntil(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null;
		}));
		return ShadowDialog.getLatestDialog();
	}

	/** Closes the info dialog with its OK button. */
	private void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Robolectric prepares a managed dialog only when it creates it; Android prepares it on
		// every show. Removing it makes the next show prepare it, as on a device.
		screen.removeDialog(2);
	}

	/**
	 * A hidden view gives null, so a null result means the dialog hid that field, not that it held
	 * empty text.
	 */
	private static String shown(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoForEachTrackTypeOfTheList() throws Exception {
		// The first shared song is an asset, so every list has an asset row; its dialog shows the
		// item's own title and description.
		int asset = rowOf(AudioItem.Type.ASSET);
		Dialog assetInfo = trackInfo(asset);
		assertEquals(item(asset).title, shown(assetInfo, R.id.title_text));
		assertEquals(item(asset).description, shown(assetInfo, R.id.description_text));
		ok(assetInfo);

		// File and url rows are tried only on screens whose list has one.
		for (AudioItem.Type type : new AudioItem.Type[] { AudioItem.Type.FILE, AudioItem.Type.URL }) {
			int index = rowOf(type);
			if (index >= 0) {
				tagsOrTheirFailure(index);
			}
		}

		int live = rowOf(AudioItem.Type.LIVE);
		if (live >= 0) {
			// With no station to ask, the live track shows its own title only.
			Dialog offline = trackInfo(live);
			assertEquals(item(live).title, shown(offline, R.id.title_text));
			assertNull(shown(offline, R.id.shoutcast_text));
			ok(offline);

			// A local station on port 8765, started with extra arguments 40, 64 and a title; the
			// live row's url must reach it for the station's lines to appear.
			try (StreamServerProcess station = new StreamServerProcess(8765, "40", "64", "Sohni")) {
				Dialog onAir = trackInfo(live);
				String stats = shown(onAir, R.id.shoutcast_text);
				assertTrue(shown(onAir, R.id.title_text).endsWith("Sohni"));
				// The stats must include the formatted max listeners (40) and bitrate (64) the
				// station was started with; on failure the assertion message shows the full text.
				assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 40))
						&& stats.contains(screen.getString(R.string.metadata_bitrate, 64)));
				ok(onAir);
			}
		}
	}

	/** A file or url track: its tags when they can't be read, then when they can. */
	private void tagsOrTheirFailure(int index) throws InterruptedException {
		String url = item(index).url;
		// The shadow matches on the exact data source, so a url track is keyed with a header map
		// and a file track by its path alone.
		DataSource source = item(index).type == AudioItem.Type.URL
				? DataSource.toDataSource(url, new HashMap<>()) : DataSource.toDataSource(url);
		// When the retriever throws for this source, the dialog shows only the item's own title
		// and description and no artist.
		ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
		Dialog failed = trackInfo(index);
		assertEquals(item(index).title, shown(failed, R.id.title_text));
		assertEquals(item(index).description, shown(failed, R.id.description_text));
		assertNull(shown(failed, R.id.artist_text));
		ok(failed);

		// Reset removes the exception before tags are added for the same source.
		ShadowMediaMetadataRetriever.reset();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kulbir Jhinjer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		Dialog tags = trackInfo(index);
		assertEquals("Kulbir Jhinjer", shown(tags, R.id.artist_text));
		assertEquals("Hits", shown(tags, R.id.album_text));
		assertEquals("2015", shown(tags, R.id.year_text));
		ok(tags);
	}

	/** What the user answers on the system's write-settings screen. */
	private void writeSettings(int mode) {
		// The mode set here is what a write-settings check for this app's uid will see.
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
				host.app.getPackageName(), mode);
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughTheWriteSettingsDialog() {
		// Mounted storage and the storage permission are provided so that the write-settings
		// permission alone decides the path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		List<String> results = listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
		// With the op errored, the first ringtone request shows a dialog that leads to the system
		// settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Returning RESULT_OK after allowing the op lets the pending ringtone request go ahead, so
		// the ringtone, notification and alarm requests each send one RINGTONE_SET.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals(List.of("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.RINGTONE_SET",
				"SetRingtoneService.RINGTONE_SET"), results);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

		int live = rowOf(AudioItem.Type.LIVE);
		if (live >= 0) {
			// A live stream can't become a sound; the toast names the kind of sound requested.
			contextMenu(live, R.string.audio_context_menu_alarm_sound);
			assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void sharesGoesToTheCurrentTrackAndRefreshes() {
		int last = rows.size() - 1;
		contextMenu(last, R.string.audio_context_menu_share);
		String shared = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must hold the title, and the url as well when the item has a link.
		assertTrue(shared, shared.contains(item(last).title) && (!item(last).hasLink() || shared.contains(item(last).url)));

		play(0);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "first song"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Refresh must expand the playlist again, sending exactly one PLAYLIST_EXPANDED, and leave
		// the list unchanged and playback running.
		List<String> results = listen(managerBroadcast("PLAYLIST_EXPANDED"));
		menu(R.id.refresh);
		assertEquals(List.of(managerBroadcast("PLAYLIST_EXPANDED")), results);
		assertEquals(rows, rows());
		assertTrue(service().isPlaying());
	}

	/** Turns the screen. Android then shows again the managed dialog that was open. */
	private void rotate() {
		// The dialog id is read before recreating, because the new activity instance comes with
		// its own shadow.
		Integer open = shadowOf(screen).getLastShownDialogId();
		controller.recreate();
		screen = controller.get();
		screen.showDialog(open);
	}

	@Test
	public void rotationKeepsTheDialogTheTitleAndTheList() throws Exception {
		play(1);
		trackInfo(0);
		rotate();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("first song", shown(dialog, R.id.title_text));
		assertEquals("second song", text(R.id.track_title));
		assertEquals(rows, rows());
		ok(dialog);

		// Turned again while an asset's tags are still being read, before the list is back.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(0, R.string.audio_context_menu_track_info);
		rotate();
		// The dialog must still come back with its title even though the lookup never finished.
		assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		assertEquals("first song", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
	}
}
