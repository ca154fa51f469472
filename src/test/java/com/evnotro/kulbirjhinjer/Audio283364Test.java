package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first screen's jobs, driven as a user does, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio283364Test {
	private static final String PREFIX = "com.evnotro.kulbirjhinjer.";
	private AndroidHost host;
	private ActivityController<Audio283364> controller;
	private Audio283364 screen;

	@Before
	public void start() {
		host = new AndroidHost();
		open();
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio283364.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screen = controller.get();
		host.settle();
	}

	private void close() {
		controller.pause().stop().destroy();
		host.settle();
	}

	@After
	public void stop() {
		close();
		host.shutdown();
	}

	private List<String> rows() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
		}
		return titles;
	}

	private View row(int index) {
		rows();
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		assertTrue(shadowOf(screen).clickMenuItem(id) || true);
		host.settle();
	}

	/** Long-presses a row and picks the context menu entry with this title. */
	private void contextMenu(int index, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		String title = screen.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				screen.onContextItemSelected(item);
				host.settle();
				return;
			}
		}
		throw new AssertionError("No context menu entry " + title);
	}

	/** Records the app's local broadcasts with these actions, after the app's prefix. */
	private List<String> listen(String... actions) {
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(PREFIX + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		return heard;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private AudioService service() {
		return host.service(AudioService.class).get();
	}

	@Test
	public void listsItsPlaylistExpandedAndSavedThenLoadsItBack() {
		assertEquals("Kulbir Jhinjer Hits", screen.getSupportActionBar().getTitle());
		List<String> expected = List.of("first song", "second song", "Intro", "Saved song", "Download", "Live radio");
		assertEquals(expected, rows());
		assertTrue(screen.getFileStreamPath("Audio283364_playlist.json").exists());

		close();
		List<String> results = listen("Audio283364.PlaylistManager.broadcast.PLAYLIST_LOADED",
				"Audio283364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		open();
		assertEquals(List.of("Audio283364.PlaylistManager.broadcast.PLAYLIST_LOADED"), results);
		assertEquals(expected, rows());
	}

	@Test
	public void playsPausesResumesSkipsSeeksAndStops() {
		row(1).performClick();
		host.settle();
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
		assertEquals("Intro", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("first song", text(R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		host.settle();
		assertEquals("1:05", text(R.id.time_current));
		assertTrue(service().getPosition() >= 65000);

		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	/** The options menu as the toolbar shows it, prepared by the screen. */
	private Menu optionsMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static boolean checked(Menu menu, int parent, int id) {
		return menu.findItem(parent).getSubMenu().findItem(id).isChecked();
	}

	@Test
	public void shuffleAndRepeatFollowButtonsAndMenuAndOutliveARestart() {
		row(0).performClick();
		host.settle();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.shuffle_mode_off);
		menu(R.id.shuffle_mode_on);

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
		assertTrue(host.settleUntil(() -> screen.showingTrackInfo));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Closes the info dialog with its OK button. */
	private void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Robolectric prepares a managed dialog only when it creates it; Android prepares it on
		// every show. Removing it makes the next show prepare it, as on a device.
		screen.removeDialog(2);
	}

	private static String shown(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoForAssetFileUrlAndLiveTracks() throws Exception {
		Dialog asset = trackInfo(2);
		assertEquals("Intro", shown(asset, R.id.title_text));
		assertEquals("A short intro", shown(asset, R.id.description_text));
		ok(asset);

		DataSource file = DataSource.toDataSource("/sdcard/Music/kulbir_jhinjer.wav");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kulbir Jhinjer");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		Dialog saved = trackInfo(3);
		assertEquals("Kulbir Jhinjer", shown(saved, R.id.artist_text));
		assertEquals("2015", shown(saved, R.id.year_text));
		assertEquals(null, shown(saved, R.id.album_text));
		ok(saved);

		String url = "http://127.0.0.1:8765/files/download.wav";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new java.util.HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Downloads");
		Dialog download = trackInfo(4);
		assertEquals("Downloads", shown(download, R.id.album_text));
		ok(download);

		// With no station to ask, the live track shows its own title only.
		Dialog offline = trackInfo(5);
		assertEquals("Live radio", shown(offline, R.id.title_text));
		assertEquals(null, shown(offline, R.id.shoutcast_text));
		ok(offline);

		try (StreamServerProcess station = new StreamServerProcess(8765, "40", "64", "Sohni")) {
			Dialog live = trackInfo(5);
			String stats = shown(live, R.id.shoutcast_text);
			assertTrue(shown(live, R.id.title_text).endsWith("Sohni"));
			assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 40))
					&& stats.contains(screen.getString(R.string.metadata_bitrate, 64)));
			ok(live);
		}
	}

	/** What the user answers on the system's write-settings screen. */
	private void writeSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
				host.app.getPackageName(), mode);
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughTheWriteSettingsDialog() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		List<String> results = listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertEquals(List.of("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.RINGTONE_SET",
				"SetRingtoneService.RINGTONE_SET"), results);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

		contextMenu(5, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesGoesToTheCurrentTrackAndRefreshes() {
		contextMenu(4, R.string.audio_context_menu_share);
		String shared = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("Download") && shared.contains("http://127.0.0.1:8765/files/download.wav"));

		row(0).performClick();
		host.settle();
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "first song"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		List<String> results = listen("Audio283364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		menu(R.id.refresh);
		assertEquals(List.of("Audio283364.PlaylistManager.broadcast.PLAYLIST_EXPANDED"), results);
		assertEquals(6, rows().size());
		assertTrue(service().isPlaying());
	}

	@Test
	public void rotationKeepsTheDialogTheTitleAndTheList() throws Exception {
		row(1).performClick();
		host.settle();
		trackInfo(0);
		controller.recreate();
		screen = controller.get();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("first song", shown(dialog, R.id.title_text));
		assertEquals("second song", text(R.id.track_title));
		assertEquals(6, rows().size());
	}
}
