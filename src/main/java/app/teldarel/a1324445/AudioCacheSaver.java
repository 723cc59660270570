/*
 * Runs as a foreground IntentService. Every start posts the notification before the request is
 * queued, and requests are written one at a time on the worker thread. The map is read from the
 * registry only when the request is handled, so changes made between start and handling are saved
 * too.
 */
package app.teldarel.a1324445;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService put in its registry under FILENAME to the app's private
 * file FILENAME, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * The same ID is used when AudioCacheUpdater calls startForeground.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called before super queues the request, so the foreground call happens at each start and
		// not only when the job runs.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String name = request.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(name);
		String event = "ERROR";
		try {
			// When there is no map, the write is skipped, the file keeps its old contents, and
			// ERROR is sent.
			if (map != null) {
				map.save(this, name);
				event = "SAVED";
			}
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply("app.teldarel.a1324445.AudioCacheSaver.broadcast." + event, request));
	}

	/**
	 * A service started with startForegroundService calls this for each start, on the channel
	 * that AudioCacheService creates. The notification goes when the service stops.
	 */
	static void startForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
		service.startForeground(NOTIFICATION_ID, notification);
	}
}
