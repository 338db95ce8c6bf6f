package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time on the worker thread,
 * and tells of it in local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * Every broadcast carries the request's extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT are the ones AudioCacheService reads).
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.action.CANCEL";
	private static final String ACTION_DOWNLOADING = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_PROGRESS = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_DOWNLOADED = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_CANCELLED = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = "com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.quavero.laguostkoki2kecil.mp3ceria.extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE = "com.quavero.laguostkoki2kecil.mp3ceria.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quavero.laguostkoki2kecil.mp3ceria.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP = "com.quavero.laguostkoki2kecil.mp3ceria.extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = "com.quavero.laguostkoki2kecil.mp3ceria.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.quavero.laguostkoki2kecil.mp3ceria.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.quavero.laguostkoki2kecil.mp3ceria.extra.ERROR_MESSAGE";

	/**
	 * The time of the last cancel of each uri; a download of it requested at or before that time
	 * is cancelled. Written on the main thread, read on the worker thread.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, where it would wait for the download it
		// cancels; passed on, it is then ignored there.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Without a TIMESTAMP the cancel is stamped now, so every request for the uri made up
			// to this moment is cancelled. Entries are never removed, so a later request for the
			// uri must carry a later TIMESTAMP or it is cancelled too.
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// TO_PATH must be set: new File throws on null.
		File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
		// A cancelled request is reported as CANCELLED even when its target already exists.
		if (isCancelled(intent)) {
			broadcastManager.sendBroadcast(reply(ACTION_CANCELLED, intent));
			return;
		}
		// This returns before the delete below, so an existing file is kept.
		if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcastManager.sendBroadcast(reply(ACTION_ERROR, intent)
				.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.download_file_exists, target.getName())));
			return;
		}
		broadcastManager.sendBroadcast(reply(ACTION_DOWNLOADING, intent));
		String error = null;
		boolean cancelled = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String contentType = connection.getContentType();
			// "Audio/MPEG; charset=x" becomes "audio/mpeg", so unacceptable types must be listed
			// in lower case. Locale.US keeps the lower-casing independent of the device language.
			String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Any code other than 200, such as 206, fails the download.
			if (code != HttpURLConnection.HTTP_OK) {
				error = getString(R.string.download_failed, code + " " + connection.getResponseMessage());
			} else if ((unacceptable != null) && unacceptable.contains(mimeType)) {
				error = getString(R.string.download_refused_type, mimeType);
			} else {
				// An IOException thrown partway through the copy lands in the catch, and the
				// partial file is deleted below.
				cancelled = copy(connection, target, intent);
			}
		} catch (IOException e) {
			error = getString(R.string.download_failed, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (cancelled || (error != null)) {
			// No part of a file stays behind.
			target.delete();
		}
		if (cancelled) {
			broadcastManager.sendBroadcast(reply(ACTION_CANCELLED, intent));
		} else if (error != null) {
			broadcastManager.sendBroadcast(reply(ACTION_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, error));
		} else {
			broadcastManager.sendBroadcast(reply(ACTION_DOWNLOADED, intent));
		}
	}

	/**
	 * Copies the response body into the file, with a PROGRESS broadcast at its first bytes and
	 * then every hundredth of it (64 KiB at least). True when a cancel stopped it.
	 */
	private boolean copy(HttpURLConnection connection, File target, Intent request) throws IOException {
		// An unknown length is -1. The step is then 64 KiB and TOTAL_BYTES is left out. A length
		// of 10,000,000 gives a step of 100,000; a length of 1,000,000 gives 10,000, raised to
		// 65,536.
		long total = connection.getContentLength();
		long step = Math.max(total / 100, 64 * 1024);
		long done = 0;
		// Starting at 0 makes the first chunk always report.
		long nextReport = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
			for (int n; (n = in.read(buffer)) > 0; ) {
				// A cancel is checked at every read, so it stops within one 8 KiB buffer. The
				// streams are closed before the caller deletes the file.
				if (isCancelled(request)) {
					return true;
				}
				out.write(buffer, 0, n);
				done += n;
				if (done >= nextReport) {
					nextReport = done + step;
					Intent progress = reply(ACTION_PROGRESS, request).putExtra(EXTRA_PROGRESS_BYTES, done);
					if (total > 0) {
						progress.putExtra(EXTRA_TOTAL_BYTES, total);
					}
					broadcastManager.sendBroadcast(progress);
				}
			}
		}
		return false;
	}

	private boolean isCancelled(Intent request) {
		// ConcurrentHashMap takes no null key, so a request without FROM_URI throws here, as does
		// a cancel without one in put.
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		// A request without a TIMESTAMP counts as time 0, so any cancel ever recorded for its uri
		// cancels it.
		return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0));
	}

	private static Intent reply(String action, Intent request) {
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(request);
		return reply;
	}
}
