package com.quavero.laguostkoki2kecil.mp3ceria;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches a live stream's metadata from its server's 7.html page: a StreamInfo, or null with the
 * error code when the page cannot be fetched or read.
 */
public class MetadataFetchTask extends LoadTask<String> {
	private static final int TIMEOUT_MILLISECS = 10000;

	public MetadataFetchTask(AsyncTaskCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(String... uris) {
		try {
			StreamInfo info = StreamInfo.parse(fetchPage(uris[0]));
			if (info == null) {
				msgType = ERROR_PARSE;
			}
			return info;
		} catch (SocketTimeoutException e) {
			msgType = ERROR_TIMEOUT;
		} catch (IOException e) {
			msgType = ERROR_FETCH;
		}
		// Reached only after a failure, with msgType saying which one.
		return null;
	}

	/** The page is at the root of the stream's server: http://host:port/ gives http://host:port/7.html. */
	private static String fetchPage(String streamUri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
		// A Shoutcast server sends the stream itself, not the page, to a client that is no browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MILLISECS);
		connection.setReadTimeout(TIMEOUT_MILLISECS);
		try (InputStream in = connection.getInputStream()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder page = new StringBuilder();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				page.append(line).append('\n');
			}
			return page.toString();
		} finally {
			// Runs whether or not the read succeeded.
			connection.disconnect();
		}
	}
}
