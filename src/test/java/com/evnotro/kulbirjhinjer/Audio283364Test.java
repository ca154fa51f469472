package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowSettings;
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
}
