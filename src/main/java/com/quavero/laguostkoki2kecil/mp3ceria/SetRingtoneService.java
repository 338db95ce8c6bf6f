package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the folder where the system keeps sounds of the requested type, registers it
 * with the media store and makes it the default sound of that type. Audio356551 starts it and
 * hears back through RINGTONE_SET or ERROR (with the reason in EXTRA_REASON).
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.RINGTONE_TYPE";
	private static final String EXTRA_REASON = "com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.REASON";
	private static final String RINGTONE_SET = "com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An IntentService handles its intents one at a time on a worker thread, so the copy below
		// may block.
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without a type, the track becomes the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// store runs first, so the default changes only after the copy succeeded.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
			result = new Intent(RINGTONE_SET);
		} catch (IOException e) {
			result = new Intent(ERROR).putExtra(EXTRA_REASON, e.toString());
		}
		// A local broadcast reaches receivers in this process only.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track into the sounds folder of the type and returns its media store uri. */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		String directory = directoryOf(type);
		// The copy keeps the track's own file name. Its extension gives the mime type, and an
		// unknown extension gives null.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For each of the three known types, exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Since Android 10 the media store makes the file itself, in the public folder that
			// the relative path names, and refuses a file path.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// Returns false when the folder already exists, which is fine here.
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}
		ContentResolver resolver = getContentResolver();
		// The source is opened before the insert, so a track that cannot be opened leaves no empty
		// media store entry.
		try (InputStream in = open(item, folder)) {
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				// insert gives null when the provider refuses. The IOException turns this into an
				// ERROR broadcast.
				throw new IOException("The media store refused " + name);
			}
			try (OutputStream out = resolver.openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				// read gives -1 only at the end. A read of 0 writes nothing and the loop goes on.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			}
			return uri;
		}
	}

	/** An asset of the playlist's folder, a web file or a local file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Assets are looked up under the playlist's folder, the same way the playlist builder
			// finds them.
			return getAssets().open(Playlist.assetPath(folder, item.uri));
		}
		if (item.isWebUri()) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}

	private static String directoryOf(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			// Any other type, TYPE_RINGTONE included, goes to the ringtones folder.
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
