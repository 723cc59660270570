/*
 * Loads one cache file per request, one at a time on the IntentService worker thread. The registry
 * entry is replaced only when AudioCacheMap.load succeeds, so a failed load leaves any earlier map
 * for that name in place. The broadcast is sent after putCache, so a receiver of LOADED already
 * finds the map in the registry.
 */
package app.teldarel.a1324445;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, puts it in AudioCacheService's registry
 * under that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. Each broadcast carries
 * the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String name = request.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
		String event;
		try {
			AudioCacheService.putCache(name, AudioCacheMap.load(this, name));
			event = "LOADED";
		} catch (FileNotFoundException e) {
			event = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			event = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply("app.teldarel.a1324445.AudioCacheLoader.broadcast." + event, request));
	}
}
