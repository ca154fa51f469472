/*
 * Exercises AudioService, its playlist loading and the ringtone IntentService with the intents and
 * calls the screens send. Every data source is a 5000 ms track with a 10 ms preparation delay. A
 * receiver records each local broadcast in events, as its STATE extra or, failing that, as the
 * action without the package prefix. The full intent goes into received at the same index. send()
 * delivers a start intent and then idles the main looper for 100 ms, so preparation completes and
 * broadcasts arrive before the assertions run.
 */
package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives the playback and ringtone services with the intents and calls the screens use. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.evnotro.kulbirjhinjer.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private final List<Intent> received = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "broadcast.STATE_CHANGED", "broadcast.ERROR", "broadcast.POSITION_CHANGED",
				"SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR" }) {
			filter.addAction(P + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(P + "extra.STATE");
				events.add(state != null ? state : intent.getAction().substring(P.length()));
				received.add(intent);
			}
		}, filter);
		// The service is built directly, not through AndroidHost, so the tests run any started
		// services themselves.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void stop() {
		controller.destroy();
		// Clears the media info provider and the registered exceptions, so one test's broken track
		// does not carry into the next.
		ShadowMediaPlayer.resetStaticState();
	}

	private static Playlist playlist(int tracks) {
		// Builds a list with id Audio283364/playlist, whose track i is /music/track<i>.wav of type
		// file. The same path array is passed as expand's first three arguments.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.id = "Audio283364/playlist";
		String[] files = new String[tracks], types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "/music/track" + i + ".wav";
			types[i] = "file";
		}
		return expander.expand(files, files, files, types).build();
	}

	private void send(String action, Integer index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index != null) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		controller.withIntent(intent).startCommand(0, 1);
		// A 100 ms idle is well past the 10 ms preparation delay, so the track is playing when
		// send returns.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void playPauseResumeSeekAndStop() {
		Playlist list = playlist(3);
		service.setPlaylist(list);
		send(service.getPlayAction(), 1);
		// Starting a track broadcasts Preparing and then Playing. The service also marks the
		// list's current index and player state.
		assertEquals(Arrays.asList("Preparing", "Playing"), events);
		assertEquals(1, list.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, list.playerState);
		assertEquals("/music/track1.wav", service.getNowPlayingText());
		assertEquals(5000, service.getDuration());

		// Playing for one second puts the paused position at 1000 ms or later.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		send(service.getPauseAction(), null);
		int pausedAt = service.getPosition();
		assertTrue(pausedAt >= 1000);
		// Playing the paused track resumes it, so the position does not fall back below the pause
		// point.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), events);
		assertTrue(service.getPosition() >= pausedAt);

		service.seekTo(4000);
		ShadowLooper.idleMainLooper();
		// received index 4 is the broadcast after Preparing, Playing, Paused and Playing, and it
		// carries the seek target of 4000.
		assertEquals(4000, received.get(4).getIntExtra(P + "extra.SEEK_POSITION", -1));
		send(service.getStopAction(), null);
		assertEquals("Stopped", events.get(events.size() - 1));
		assertSame(list, service.getPlaylist());
		// After stop, the service keeps the same playlist but reports -1 as the duration.
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void trackEndFollowsRepeatModeAndSkipsFollowShuffle() {
		Playlist list = playlist(3);
		service.setPlaylist(list);
		send(service.getPlayAction(), 2);
		// Idling 5000 ms runs the last track to its end. With no repeat mode set, the service
		// stops and resets the index to -1.
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(-1, list.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		assertEquals(1, list.getCurrentIndex());
		// One-track repeat replays index 1. The check accepts preparing because the replay may
		// still be in its 10 ms preparation.
		assertTrue(service.isPlaying() || service.isPreparing());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		// All-tracks repeat wraps from the last index, 2, to 0. Previous then wraps back from 0 to
		// 2.
		assertEquals(0, list.getCurrentIndex());
		send(service.getPrevAction(), null);
		assertEquals(2, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		// The order is shuffled first, then shuffle mode is switched on so that next follows that
		// order.
		list.shuffle();
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> visited = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			send(service.getNextAction(), null);
			visited.add(list.getCurrentIndex());
		}
		// Three nexts over three tracks in shuffle mode must visit three different indices.
		assertEquals(3, new java.util.HashSet<>(visited).size());
		assertEquals("/music/track" + list.getCurrentIndex() + ".wav", service.getCurrentItem().url);
	}

	@Test
	public void aTrackThatFailsGivesErrorThenStopped() {
		Playlist list = playlist(2);
		// The shadow player throws for track0, so preparing it fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/track0.wav"), new IOException("broken"));
		service.setPlaylist(list);
		send(service.getPlayAction(), 0);
		// The failure is broadcast as ERROR, followed by Stopped, and Playing is never reached.
		assertEquals(Arrays.asList("Preparing", "broadcast.ERROR", "Stopped"), events);
		// received index 1 is the ERROR broadcast, which must carry a message.
		assertNotNull(received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void downloadThenPlayLoadsTheListFirst() throws Exception {
		Playlist saved = playlist(3);
		new Playlist.PlaylistFile(saved).save(app, "Audio283364_playlist.json");
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio283364_PlaylistManager.getPackagePrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio283364_PlaylistManager.createLoadIntent(app, "Audio283364_playlist.json"), 0));
		// The service does not yet hold a list with this id, so it fires the load PendingIntent
		// and waits. That is why nothing has been broadcast yet.
		controller.withIntent(play).startCommand(0, 1);
		assertTrue(events.isEmpty());

		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(Audio283364_PlaylistManager.class.getName(), load.getComponent().getClassName());
		// Running the manager by hand stands in for the system starting it. Its result lets
		// playback begin at the requested index, 2.
		Robolectric.buildIntentService(Audio283364_PlaylistManager.class, load).create().handleIntent();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("Preparing", "Playing"), events);
		assertTrue(service.getPlaylist().matches(saved));
		assertEquals(2, service.getPlaylist().getCurrentIndex());

		// A list that is not on disk ends the wait with an error.
		app.deleteFile("Audio283364_playlist.json");
		// The same intent is reused with a different id and start id 2, so a new load is started
		// for a list that no longer exists on disk.
		controller.withIntent(play.putExtra(P + "extra.PLAYLIST_ID", "other")).startCommand(0, 2);
		Robolectric.buildIntentService(Audio283364_PlaylistManager.class, shadowOf(app).getNextStartedService())
				.create().handleIntent();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals("broadcast.ERROR", events.get(events.size() - 1));
	}

	@Test
	public void ringtoneServiceSetsEachTypeAndReportsAMissingTrack() {
		// One packaged asset item is set as each of the three ringtone types in turn, from the
		// Audio283364 folder.
		AudioItem asset = new AudioItem("first_song.wav", "First", "", AudioItem.Type.ASSET);
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM }) {
			Intent intent = new Intent(app, SetRingtoneService.class)
					.putExtra(P + "SetRingtoneService.AUDIO_ITEM", asset)
					.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio283364")
					.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
			Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
			ShadowLooper.idleMainLooper();
			// After each run, the shadow RingtoneManager must report a default URI for that type.
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
		assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.RINGTONE_SET",
				"SetRingtoneService.RINGTONE_SET"), events);

		// A file item at a path where nothing exists, sent without the folder extra.
		AudioItem missing = new AudioItem("/sdcard/none.wav", "None", "", AudioItem.Type.FILE);
		Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
				.putExtra(P + "SetRingtoneService.AUDIO_ITEM", missing)
				.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))
				.create().handleIntent();
		// Index 3 is the event right after the three RINGTONE_SET events.
		assertEquals("SetRingtoneService.ERROR", events.get(3));
	}
}
