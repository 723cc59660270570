/*
 * Updates one cache file that may not be loaded. It prefers the live map in the registry, so
 * memory and file stay in step, then falls back to the file, then to an empty map. Only the file
 * name of PATH is kept, and getFilePath later rebuilds the path from the map's folder.
 */
package app.teldarel.a1324445;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the current one: KEY becomes cached
 * and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registry's, else the file's), which
 * is then saved. Broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String name = request.getStringExtra("app.teldarel.a1324445.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("app.teldarel.a1324445.extra.KEY");
		String path = request.getStringExtra("app.teldarel.a1324445.extra.PATH");
		String event = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(name);
			if (map == null) {
				// A missing file gives an empty map with the default size, so the first download
				// for a name still gets saved.
				map = getFileStreamPath(name).exists() ? AudioCacheMap.load(this, name) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			// setCached passes key as the item to keep, so trim never evicts the item recorded
			// here.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			// A map loaded or created here has no status callback, so only a map taken from the
			// registry tells listeners.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.save(this, name);
			event = "SAVED";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply("app.teldarel.a1324445.AudioCacheUpdater.broadcast." + event, request));
	}
}
