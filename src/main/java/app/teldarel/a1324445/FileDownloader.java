/*
 * Runs as an IntentService, so requests queue and each one runs on the worker thread. A request
 * broadcasts DOWNLOADING first, then PROGRESS no more often than every 250 ms while bytes arrive,
 * then one of DOWNLOADED, CANCELLED or ERROR. onDestroy sets a volatile flag that the copy loop
 * checks before each read, which is how a stopped service ends the running download. reply is the
 * shared builder that the cache services also use for their broadcasts.
 */
package app.teldarel.a1324445;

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
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time. Every broadcast carries the
 * request's extras, so the receiver finds FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT in it. A refused or failed download and one cut short by the service's end leave
 * no file behind.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "app.teldarel.a1324445.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MILLIS = 250;
	/**
	 * It is only ever set to true, and only in onDestroy, so it affects just the download that is
	 * running when the service ends.
	 */
	private volatile boolean cancelled = false;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		File file = new File(request.getStringExtra("app.teldarel.a1324445.extra.TO_PATH"));
		// Sent before connecting, so receivers learn of the request even when the connection then
		// fails.
		broadcast(request, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra("app.teldarel.a1324445.extra.FROM_URI")).openConnection();
			String accept = request.getStringExtra("app.teldarel.a1324445.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode performs the request. Any code outside 2xx, such as 404, ends in
			// ERROR with a message of "HTTP", the code and the server's reason phrase.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be
			// lower case to match. A missing header gives "".
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("app.teldarel.a1324445.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				broadcastError(request, "Unacceptable content type " + mimeType);
				return;
			}
			// This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			// Starting at 0 means the first chunk always sends a progress broadcast.
			long lastProgress = 0;
			// The file is opened only after the checks, so a refused response never creates it.
			// FileOutputStream truncates any file already at the path.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				// read returns -1 at the end of the stream. Checking the flag before each read
				// stops a cancelled download within one buffer.
				for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					bytes += n;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						LocalBroadcastManager.getInstance(this).sendBroadcast(reply(BROADCAST + "PROGRESS", request)
								.putExtra("app.teldarel.a1324445.extra.PROGRESS_BYTES", bytes)
								.putExtra("app.teldarel.a1324445.extra.TOTAL_BYTES", total));
					}
				}
			}
			// The streams are closed by now, so the partial file can be deleted.
			if (cancelled) {
				file.delete();
				broadcast(request, "CANCELLED");
			} else {
				broadcast(request, "DOWNLOADED");
			}
		} catch (IOException e) {
			// An IOException raised mid-copy arrives here after try-with-resources has closed the
			// file, and broadcastError then removes it.
			broadcastError(request, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A result broadcast that carries all of the request's extras. The saver, loader and updater
	 * answer this way too.
	 */
	static Intent reply(String action, Intent request) {
		Intent intent = new Intent(action);
		// LocalBroadcastManager matches intents through IntentFilter, which rejects an intent
		// carrying a category its filter lacks, so receivers must list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extras are copied into the reply, so a putExtra on the reply leaves the request
		// unchanged.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent request, String event) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(BROADCAST + event, request));
	}

	private void broadcastError(Intent request, String message) {
		// Deletes whatever is at TO_PATH, whether or not this request wrote it.
		new File(request.getStringExtra("app.teldarel.a1324445.extra.TO_PATH")).delete();
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(BROADCAST + "ERROR", request)
				.putExtra("app.teldarel.a1324445.extra.ERROR_MESSAGE", message));
	}
}
