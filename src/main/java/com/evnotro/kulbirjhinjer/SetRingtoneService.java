/*
 * Takes an AudioItem and a RingtoneManager type from the intent, maps the type to a public storage
 * directory, and copies the track there. From Android Q it inserts into the media store first and
 * writes through the resolver's stream; before Q it writes the file first and then inserts it by
 * path. The resulting uri is set as the default sound for that type. Exactly one local broadcast
 * follows: RINGTONE_SET on success, or ERROR carrying the exception's message.
 */
package com.evnotro.kulbirjhinjer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to public storage, adds it to the media store and makes it the default
 * ringtone, notification sound or alarm sound (RingtoneManager's type 1, 2 or 4).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.evnotro.kulbirjhinjer.SetRingtoneService.";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET", ERROR = PREFIX + "ERROR",
			AUDIO_ITEM = PREFIX + "AUDIO_ITEM", AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER",
			RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/**
	 * The same key string as FileDownloader.EXTRA_ERROR_MESSAGE, so either constant reads the
	 * message.
	 */
	static final String EXTRA_ERROR_MESSAGE = "com.evnotro.kulbirjhinjer.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent == null ? null : intent.<AudioItem>getParcelableExtra(AUDIO_ITEM);
		// A missing type reads as 0, which matches no directory and ends as "Unknown sound type
		// 0".
		int type = intent == null ? 0 : intent.getIntExtra(RINGTONE_TYPE, 0);
		Intent result = new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// Live items have no file to copy and are refused.
			if (item == null || item.type.isLive()) {
				throw new IOException("No track to set");
			}
			String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
			if (directory == null) {
				throw new IOException("Unknown sound type " + type);
			}
			// The file name is the url's last path segment, for an asset or local path as well as
			// a remote url.
			String name = Uri.parse(item.url).getLastPathSegment();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
			// An extension the MimeTypeMap does not know is stored as audio/x-wav.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/x-wav" : mimeType);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// The source is opened before anything is written, so a missing track fails before any
			// media store row or file exists.
			InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER));
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store places the file and hands out its stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// If the insert returns null, copy is given a null target and throws, so on this
				// path the check below is never reached with a null uri.
				copy(in, uri == null ? null : getContentResolver().openOutputStream(uri));
			} else {
				File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				File parent = target.getParentFile();
				// A parent directory that cannot be created gives copy a null target, which fails
				// and still closes the input.
				copy(in, parent.isDirectory() || parent.mkdirs() ? new FileOutputStream(target) : null);
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				uri = getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			}
			if (uri == null) {
				throw new IOException("The media store refused " + name);
			}
			// RuntimeExceptions, such as a SecurityException from this call, are caught below and
			// sent as ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// Replaces the RINGTONE_SET intent, so only one outcome is ever broadcast.
			result = new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** An asset under the playlist's folder, a file on the device, or a remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset urls are bare file names, joined to the folder when one is given.
			return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
		}
		if (item.isRemote()) {
			return new URL(item.url).openStream();
		}
		return new FileInputStream(item.url);
	}

	/** Copies and closes both streams; a missing target fails. */
	private static void copy(InputStream in, OutputStream target) throws IOException {
		// Try-with-resources skips a null resource, so the input is closed even when the target is
		// missing.
		try (InputStream source = in; OutputStream out = target) {
			if (out == null) {
				throw new IOException("No place to copy the track to");
			}
			byte[] buffer = new byte[8192];
			for (int n; (n = source.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
	}
}
