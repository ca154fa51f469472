/*
 * Runs download requests one at a time on a single worker thread. Each download is written into a
 * .part file beside its target, which is renamed to the target once complete. Every step goes out
 * as a local broadcast whose action is the broadcast prefix plus the step name. onStartCommand
 * runs on the main thread: it adds the url to active and counts the pending job, and a CANCEL for
 * an active url stores its time in cancelled, which the worker checks before and during the copy.
 * Each finished job posts back to the main thread to lower pending, and the service stops itself
 * once nothing is pending.
 */
package com.evnotro.kulbirjhinjer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over http one at a time into the paths it is given, reporting DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL request is taken at once on the main thread
 * and stops a running or queued download of that url asked for before it.
 */
public class FileDownloader extends Service {
	private static final String P = "com.evnotro.kulbirjhinjer.";
	private static final String BROADCAST = P + "FileDownloader.broadcast.";
	static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
	static final String EXTRA_FROM_URI = P + "extra.FROM_URI", EXTRA_TO_PATH = P + "extra.TO_PATH",
			EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER", EXTRA_TIMESTAMP = P + "extra.TIMESTAMP",
			EXTRA_OVERWRITE = P + "extra.OVERWRITE", EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES",
			EXTRA_PROGRESS_BYTES = P + "extra.PROGRESS_BYTES", EXTRA_TOTAL_BYTES = P + "extra.TOTAL_BYTES",
			EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
	/**
	 * PROGRESS goes out at most every 250 ms. Because reported starts at 0, the first chunk always
	 * reports.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * A single thread, so downloads run strictly in the order they were queued.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** Urls queued or downloading, and the time each cancelled url was cancelled at. */
	private final Set<String> active = ConcurrentHashMap.newKeySet();
	private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
	private Handler handler;
	/**
	 * Read and written only on the main thread (onStartCommand and the posted decrement), so it
	 * needs no lock.
	 */
	private int pending;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onDestroy() {
		// Queued downloads are dropped and the running one is interrupted; dropped requests get no
		// broadcast at all.
		worker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String url = intent == null ? null : intent.getStringExtra(EXTRA_FROM_URI);
		// A null intent or a request without a url has nothing to do, so the service only checks
		// whether it can stop.
		if (url == null) {
			stopIfIdle();
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel of a url that is neither queued nor running is answered CANCELLED at once.
			// A cancel with no timestamp counts as made now.
			if (active.contains(url)) {
				cancelled.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			} else {
				send(result(intent, "CANCELLED"));
			}
			stopIfIdle();
		} else {
			active.add(url);
			// Counted here on the main thread before queuing, so a stopIfIdle that runs before the
			// job ends cannot stop the service.
			pending++;
			worker.execute(() -> {
				download(intent);
				// The decrement is posted to the main thread so pending stays single-threaded.
				handler.post(() -> {
					pending--;
					stopIfIdle();
				});
			});
		}
		return START_NOT_STICKY;
	}

	private void stopIfIdle() {
		if (pending == 0) {
			stopSelf();
		}
	}

	private Intent result(Intent request, String name) {
		// Copies the request's url and AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, so a receiver
		// can match each broadcast to its request.
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
				.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME,
						request.getStringExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME));
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** True once, for a download asked for at or before a cancel of its url. */
	private boolean takeCancel(String url, long requestedAt) {
		Long cancelledAt = cancelled.get(url);
		// Example: a cancel stored at 1000 takes a download requested at 900 and removes the
		// entry. A download requested at 1100 is not taken, and the entry stays.
		return cancelledAt != null && cancelledAt >= requestedAt && cancelled.remove(url) != null;
	}

	private void download(Intent request) {
		String url = request.getStringExtra(EXTRA_FROM_URI);
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		// A request with no timestamp counts as made at 0, so any stored cancel of its url takes
		// it.
		long requestedAt = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		File target = new File(toPath), part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			if (takeCancel(url, requestedAt)) {
				send(result(request, "CANCELLED"));
				return;
			}
			// An existing target without OVERWRITE skips the network entirely and goes straight to
			// DOWNLOADED.
			if (!target.exists() || request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
				send(result(request, "DOWNLOADING").putExtra(EXTRA_TO_PATH, toPath));
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				// Any status other than 200 becomes an ERROR broadcast carrying the code and url.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				String type = connection.getContentType();
				List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Only the part of the type before any ';' is compared, exactly. For example,
				// "audio/mpeg; charset=x" is checked as "audio/mpeg".
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException("Not an audio file: " + type);
				}
				// getContentLengthLong gives -1 when the length is unknown, which is sent as a
				// total of 0.
				long total = connection.getContentLengthLong(), done = 0, reported = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[16384];
					for (int n; (n = in.read(buffer)) > 0; ) {
						// Checked once per chunk. The stream is closed before the part file is
						// deleted.
						if (takeCancel(url, requestedAt)) {
							out.close();
							part.delete();
							send(result(request, "CANCELLED"));
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
							reported = now;
							send(result(request, "PROGRESS").putExtra(EXTRA_TO_PATH, toPath)
									.putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, Math.max(total, 0)));
						}
					}
				}
				// The target only appears once the whole body has been written, so a cut-off
				// download never leaves a partial target.
				if (!part.renameTo(target)) {
					throw new IOException("Cannot write " + target);
				}
			}
			Intent downloaded = result(request, "DOWNLOADED").putExtra(EXTRA_TO_PATH, toPath)
					.putExtra(AudioCacheUpdater.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheUpdater.EXTRA_AUTOPLAY, false));
			// The autoplay PendingIntent is forwarded only when the request carries one.
			PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheUpdater.EXTRA_AUTOPLAY_INTENT);
			if (autoplayIntent != null) {
				downloaded.putExtra(AudioCacheUpdater.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
			send(downloaded);
		} catch (IOException | RuntimeException e) {
			// Any failure removes the part file. An exception without a message is sent as the
			// text "null".
			part.delete();
			send(result(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Once the url leaves active, a later cancel of it is answered CANCELLED at once.
			active.remove(url);
		}
	}
}
