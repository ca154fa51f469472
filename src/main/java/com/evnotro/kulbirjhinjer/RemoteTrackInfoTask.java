/*
 * Fetches the server's /7.html page in the background, reading at most 8192 bytes of it. The
 * comma-separated text between <body> and </body> is parsed into a ShoutcastInfo. Failures set
 * errorCode and return null. onPostExecute then either stores the info with setMetadata and passes
 * it on, or reports the error followed by the empty statistics, so onResult is always called once.
 */
package com.evnotro.kulbirjhinjer;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its server's /7.html page:
 * current listeners, status, peak, maximum, unique listeners, bitrate and song title.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	/**
	 * Told on the main thread of the statistics, or of an error followed by the empty
	 * statistics. The error code is the HTTP status, or one of the codes below.
	 */
	public interface DownloadCallback {
		void onResult(ShoutcastInfo info);

		void onError(String url, int code);
	}

	/** A page with no statistics in it. */
	public static final int ERROR_BAD_HTML = -1;
	/** No answer: the connection failed or timed out. */
	public static final int ERROR_IO = -2;
	/** An answer that is not an HTML page, such as the stream itself. */
	public static final int ERROR_NOT_HTML = -3;

	private static final int MAX_PAGE_BYTES = 8192;

	private final DownloadCallback callback;
	private String url;
	/**
	 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground.
	 */
	private int errorCode;

	public RemoteTrackInfoTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			Uri stream = Uri.parse(url);
			connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority()
					+ "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				errorCode = status;
				return null;
			}
			String type = connection.getContentType();
			// Anything not typed text/html, such as an audio stream, is rejected before its body
			// is read.
			if (type == null || !type.toLowerCase().startsWith("text/html")) {
				errorCode = ERROR_NOT_HTML;
				return null;
			}
			return parse(read(connection.getInputStream()));
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream stream) throws IOException {
		try (InputStream in = stream) {
			byte[] page = new byte[MAX_PAGE_BYTES];
			int length = 0;
			// Stops at end of stream or when the buffer is full, so an endless answer is never
			// read past 8192 bytes.
			for (int n; length < page.length && (n = in.read(page, length, page.length - length)) > 0; ) {
				length += n;
			}
			return new String(page, 0, length, StandardCharsets.UTF_8);
		}
	}

	private ShoutcastInfo parse(String page) {
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>"), end = lower.indexOf("</body>");
		String[] fields = start < 0 || end < start ? new String[0]
				: page.substring(start + 6, end).split(",", 7);
		try {
			if (fields.length < 7) {
				// Too few fields share the number-parsing path, so every malformed page ends as
				// ERROR_BAD_HTML.
				throw new NumberFormatException("Not a statistics page");
			}
			ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			errorCode = ERROR_BAD_HTML;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info != null) {
			setMetadata(info);
			callback.onResult(info);
		} else {
			// onError comes first, then onResult with the empty statistics, so listeners always
			// receive a result.
			callback.onError(url, errorCode);
			callback.onResult(ShoutcastInfo.empty());
		}
	}
}
