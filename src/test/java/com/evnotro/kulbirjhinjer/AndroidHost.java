/*
 * Stands in for the Android system the app's services need under Robolectric. The constructor
 * registers AudioService and AudioCacheService for binding, creating each once and caching its
 * controller in running. Because of that cache, bound calls and later service() calls reach the
 * same instance. settle() acts as the start queue, idling the main looper and delivering
 * started-service intents until none remain. shutdown() must end each use, since it destroys the
 * cached services and resets the shadow player's static state.
 */
package com.evnotro.kulbirjhinjer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The part of the Android system the app needs under Robolectric: it creates the services the app
 * binds to and starts, hands them the intents sent to them, and is the device the shadow
 * MediaPlayer plays on, where every track lasts three minutes.
 */
final class AndroidHost {
	static final int TRACK_MILLIS = 180000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

	AndroidHost() {
		// Every data source reports a duration of 180000 ms and a preparation delay of 0 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// Robolectric matches bind requests against this intent, so a bindService intent only
		// reaches this binder if it equals it, action included.
		bindable(AudioService.class, new Intent("com.evnotro.kulbirjhinjer.audio.action.START", null, app, AudioService.class));
		bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	private void bindable(Class<? extends Service> type, Intent bindIntent) {
		// Creating the service through service() ties the returned binder to the same instance
		// that settle() later sends start intents to.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, type),
				service(type).get().onBind(bindIntent));
	}

	@SuppressWarnings("unchecked")
	<S extends Service> ServiceController<S> service(Class<S> type) {
		// computeIfAbsent creates each service type once. The cast is unchecked because the map
		// stores wildcard controllers.
		return (ServiceController<S>) running.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
	}

	/** Hands each started service its intent and runs the main looper, until nothing is left. */
	@SuppressWarnings("unchecked")
	void settle() {
		// The loop stops after 100 rounds, so services that keep starting each other cannot hang
		// the test.
		for (int round = 0; round < 100; round++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			Class<? extends Service> type;
			try {
				type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Bind requests for the two bindable services appear among the started intents. They
			// carry no action or the START action, so they are skipped instead of being started.
			boolean bindRequest = (type == AudioService.class || type == AudioCacheService.class)
					&& (next.getAction() == null || next.getAction().endsWith(".audio.action.START"));
			if (bindRequest) {
				continue; // Robolectric lists bindService intents with the started ones.
			} else if (IntentService.class.isAssignableFrom(type)) {
				// Each IntentService is built fresh for its intent, handles it synchronously and
				// is then destroyed.
				Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent().destroy();
			} else {
				// The round number doubles as the start id.
				service(type).withIntent(next).startCommand(0, round);
			}
		}
	}

	/** Settles until the condition holds, for work on other threads; false after 20 seconds. */
	boolean settleUntil(BooleanSupplier condition) throws InterruptedException {
		// Sleeping 20 ms between rounds gives other threads time to progress before the condition
		// is checked again.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			settle();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	void shutdown() {
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
		// Clears the media info provider set in the constructor, along with any registered
		// exceptions, so the next test starts without them.
		ShadowMediaPlayer.resetStaticState();
	}
}
