/*
 * Keeps one active audio cache map, downloads URIs into it through a separate downloader service,
 * and saves and loads named cache maps through saver and loader services, reporting every outcome
 * with local broadcasts. Four inner receivers take the results from the downloader, saver, loader
 * and updater services and update shared state: currentCache, currentFileName, the set of URIs
 * being downloaded, the save and load names in flight, and the change and save timestamps. Maps
 * reach the saver through a static registry keyed by file name rather than inside the intent. A
 * started download puts the service in the foreground, and when the active download count drops
 * back to zero, unsaved changes are saved and the foreground notification is removed.
 */
package app.teldarel.a1324445;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Name of the active cache map, used as the default name for SAVE_CACHE and LOAD_CACHE and to
	 * tag downloads; when it is empty, startSaver ignores saves of the current map.
	 */
	String currentFileName = "";
	/**
	 * Replaced by loadCache and mergeToCurrent, and set to null in onDestroy; the public accessors
	 * fall back to empty results while it is null.
	 */
	AudioCacheMap currentCache = null;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Together with lastSaveTime this drives hasChanges: a change stamped at 1000 ms with the last
	 * save at 900 ms counts as unsaved. Status changes, loads and merges move this value forward.
	 */
	private long lastChangeTime = 0;
	/**
	 * Moved forward only by a SAVED result from the saver, so a cancelled or failed save leaves
	 * the changes marked as pending.
	 */
	private long lastSaveTime = 0;
	/**
	 * Raised once per download() call that starts the downloader, and lowered by
	 * terminal downloader or updater events. It is clamped at 0, and reaching 0 triggers a save
	 * and leaves the foreground.
	 */
	private int activeDownloads = 0;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Created lazily and set back to null when its last URI is removed, so null means no download
	 * is tracked; isDownloading accepts the null.
	 */
	private Set<String> downloadingUris;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the save in flight, or "" when none; saver results for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, or "" when none; loader results for other names are ignored
	 * unless they are merge loads.
	 */
	private String loadingFileName;
	/**
	 * Load waiting for a save to end; each terminal saver result starts it and clears it.
	 */
	private String pendingLoadName = "";

	/**
	 * Given to every map this service creates or adopts, so that deletions the map performs become
	 * DELETED or ERROR broadcasts carrying the item id and path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String cacheItemUuid, String localPath, boolean success) {
			if (success) {
				broadcastDeleted(cacheItemUuid, localPath);
			} else {
				broadcastErrorMessage(cacheItemUuid, getString(R.string.unable_to_delete_file, localPath));
			}
		}
	};


	/**
	 * Attached to the current map. Each change stamps lastChangeTime so hasChanges sees it,
	 * broadcasts STATUS_CHANGE with the enum name and file, and then forwards to statusListener if
	 * one is set.
	 */
	private CacheListener.StatusCallback statusCallback = new CacheListener.StatusCallback() {
		@Override
		public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("app.teldarel.a1324445.extra.STATUS", status.name());
			statusIntent.putExtra("app.teldarel.a1324445.extra.FILE", fileName);
			localBroadcastManager.sendBroadcast(statusIntent);
			if (statusListener != null) {
				statusListener.onStatusChanged(fileName, status);
			}
		}
	};
	/**
	 * Optional second receiver of status changes, called after the broadcast only when non-null.
	 */
	private CacheListener.StatusCallback statusListener;

	/**
	 * The map created here has no statusCallback yet; onCreate attaches it once
	 * localBroadcastManager exists.
	 */
	public AudioCacheService() {
		currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	}

	/**
	 * Capacity given to every AudioCacheMap created in this class.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service, so bound clients call its public
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Stored statically before download and deleteItem call ConnectivityChecker.isConnected.
		ConnectivityChecker.context = getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the id must match the "audio_cache" id
		// used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the shared EMPTY map so later calls always have a real map of
		// their own to change.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		// Attached here rather than in the constructor because the callback broadcasts through
		// localBroadcastManager, which is only set a few lines above.
		currentCache.statusCallback = statusCallback;
		// Each receiver is registered only while its field is null; onDestroy unregisters and
		// clears all four, so a repeated onCreate cannot register the same receiver twice.
		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("app.teldarel.a1324445.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("app.teldarel.a1324445.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("app.teldarel.a1324445.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("app.teldarel.a1324445.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("app.teldarel.a1324445.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("app.teldarel.a1324445.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("app.teldarel.a1324445.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("app.teldarel.a1324445.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Starting from "" rather than null keeps the name comparisons in startSaver and
				// the receiver well defined.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("app.teldarel.a1324445.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("app.teldarel.a1324445.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("app.teldarel.a1324445.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("app.teldarel.a1324445.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("app.teldarel.a1324445.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("app.teldarel.a1324445.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("app.teldarel.a1324445.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond creating the service if needed; any unknown action
		// is ignored too.
		String action = intent.getAction();
		if (action.equals("app.teldarel.a1324445.AudioCache.action.START")) {
		} else if (action.equals("app.teldarel.a1324445.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
			// Falls back to currentFileName when the extra is missing or empty; if both are empty,
			// startSaver drops the request.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// ONLY_IF_CHANGED set to true skips the save unless lastChangeTime is later than
			// lastSaveTime; when the extra is false or absent, it always saves.
			if (!intent.getBooleanExtra("app.teldarel.a1324445.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("app.teldarel.a1324445.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// startLoader ignores an empty name and a name that is already loading.
			startLoader(fileName);
		} else if (action.equals("app.teldarel.a1324445.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("app.teldarel.a1324445.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("app.teldarel.a1324445.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("app.teldarel.a1324445.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("app.teldarel.a1324445.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("app.teldarel.a1324445.extra.AUTOPLAY_INTENT");
			// The boolean result is not used here; callers learn the outcome from the broadcasts
			// download sends.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("app.teldarel.a1324445.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("app.teldarel.a1324445.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// With START_NOT_STICKY, the system does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so that save's result is never delivered to
		// this destroyed instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before currentCache is cleared below, because it hands currentCache to the
		// saver.
		saveIfChanged();
		if (currentCache != null) {
			// The map may still sit in the static registry after startSaver, so its callbacks are
			// detached to keep it from calling back into this destroyed service.
			currentCache.statusCallback = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * Sends the generic error with an empty FILE extra, used when no item or message applies.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("app.teldarel.a1324445.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Unlike broadcastError, this sends the item id in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String cacheItemUuid, String error) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("app.teldarel.a1324445.extra.ERROR_MESSAGE", error);
		errorIntent.putExtra("app.teldarel.a1324445.extra.FILE", cacheItemUuid);
		localBroadcastManager.sendBroadcast(errorIntent);
	}


	final void broadcastLoaded(String name) {
		Intent loadIntent = new Intent();
		loadIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.LOADED");
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra("app.teldarel.a1324445.extra.FILENAME", name);
		localBroadcastManager.sendBroadcast(loadIntent);
	}


	final void broadcastCancelled(String name) {
		Intent cancelIntent = new Intent();
		cancelIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.CANCELLED");
		cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelIntent.putExtra("app.teldarel.a1324445.extra.FILENAME", name);
		localBroadcastManager.sendBroadcast(cancelIntent);
	}


	/**
	 * Items are keyed by their source URI, so the id goes out in the FROM_URI extra.
	 */
	final void broadcastDeleted(String cacheItemUuid, String localPath) {
		Intent deleteIntent = new Intent();
		deleteIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.DELETED");
		deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deleteIntent.putExtra("app.teldarel.a1324445.extra.FROM_URI", cacheItemUuid);
		deleteIntent.putExtra("app.teldarel.a1324445.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(deleteIntent);
	}


	final void broadcastDownloaded(String cacheItemUuid, String localPath) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("app.teldarel.a1324445.extra.FROM_URI", cacheItemUuid);
		downloadedIntent.putExtra("app.teldarel.a1324445.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(downloadedIntent);
	}


	private void broadcastAlreadyInCache(String cacheItemUuid, String localPath) {
		Intent inCacheIntent = new Intent();
		inCacheIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.ALREADY_IN_CACHE");
		inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		inCacheIntent.putExtra("app.teldarel.a1324445.extra.FROM_URI", cacheItemUuid);
		inCacheIntent.putExtra("app.teldarel.a1324445.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(inCacheIntent);
	}

	/**
	 * One builder is shared by download and the PROGRESS handler, so values set by one call
	 * persist: download sets only an empty text, so the progress bar from the last PROGRESS update
	 * stays on its notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			String channelId = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every download start raises the counter and reposts under the same id, which replaces the
	 * current foreground notification instead of adding another one.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void addDownloading(String fromUri) {
		if (downloadingUris == null) {
			downloadingUris = new ArraySet<>();
		}
		downloadingUris.add(fromUri);
	}

	final boolean isDownloading(String fromUri) {
		// False for a null URI or when no download is tracked.
		return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
	}

	private boolean hasChanges() {
		// Both timestamps start at 0, so a new service reports no changes until a status change,
		// load or merge occurs.
		return (lastChangeTime > lastSaveTime);
	}

	private void saveIfChanged() {
		if (hasChanges()) {
			startSaver(currentFileName, currentCache);
		}
	}

	/**
	 * Static, so it outlives this service instance; startSaver places a map here under the same
	 * name it puts in the saver intent, and loadCache and mergeToCurrent read loaded maps back
	 * from it.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * ConcurrentHashMap rejects null keys and values, so an empty name is ignored and a null cache
	 * removes the entry instead of storing it.
	 */
	static public void putCache(String name, AudioCacheMap cache) {
		if (name != null && name.length() > 0) {
			if(cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(name, cache);
				} else {
					cacheRegistry.remove(name);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, for a name that is not registered, or before any putCache
	 * call has created the registry.
	 */
	static public AudioCacheMap getCache(String name) {
		AudioCacheMap cache = null;
		if (name != null && name.length() > 0) {
			if (cacheRegistry != null) {
				cache = cacheRegistry.get(name);
			}
		}
		return cache;
	}

	/**
	 * Writes "notfound_" plus the name as true into this service's private preferences; apply
	 * writes the change asynchronously.
	 */
	static private void markNotFound(Context context, String name) {
		if (name != null && name.length() > 0) {
			SharedPreferences cacheMapPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (cacheMapPrefs != null) {
				SharedPreferences.Editor cacheMapPrefsEdit = cacheMapPrefs.edit();
				if (cacheMapPrefsEdit != null) {
					cacheMapPrefsEdit.putBoolean("notfound_" + name, true);
					cacheMapPrefsEdit.apply();
				}
			}
		}
	}

	/**
	 * A save for a name that is already saving is skipped. A different name overwrites
	 * savingFileName, so only the latest save's result is handled: saving "a" and then "b" before
	 * "a" ends means "a"'s SAVED result is ignored and lastSaveTime moves only on "b".
	 */
	private void startSaver(String name, AudioCacheMap cacheMap) {
		if (name != null && name.length() > 0 && cacheMap != null) {
			if (!name.equals(savingFileName)) {
				Intent i = new Intent(this, AudioCacheSaver.class);
				putCache(name, cacheMap);
				i.putExtra("app.teldarel.a1324445.extra.FILENAME", name);
				savingFileName = name;
				// Started as a foreground service, which on API 26 and above obliges the saver to
				// call startForeground soon after it starts.
				ContextCompat.startForegroundService(this, i);
			}
		}
	}


	/**
	 * Acts only on results whose name matches savingFileName; each of the three outcomes clears
	 * that name and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("app.teldarel.a1324445.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only a matched SAVED result stamps lastSaveTime; the cancel and error
					// branches leave hasChanges true, so a later saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("app.teldarel.a1324445.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("app.teldarel.a1324445.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("app.teldarel.a1324445.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Skipped for an empty name or the name already loading; unlike the saver, the loader is
	 * started with plain startService.
	 */
	final void startLoader(String name) {
		if (name != null && name.length() > 0) {
			if (!name.equals(loadingFileName)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("app.teldarel.a1324445.extra.FILENAME", name);
				loadingFileName = name;
				startService(i);
				// Starting the pending name here keeps the saver receiver from starting it again.
				if (name.equals(pendingLoadName)) {
					pendingLoadName = "";
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("app.teldarel.a1324445.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// MERGE_AND_DELETE loads fold into the current cache. All other loads are
					// applied only if the file is still loadingFileName, so a load that finishes
					// after another load was started is dropped.
					boolean mergeAndDelete = intent.getBooleanExtra("app.teldarel.a1324445.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// On success the merged map is current, so the change stamp makes the next
						// saveIfChanged write it.
						boolean success = mergeToCurrent(fileName);
						if (success) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						if (fileName.equals(loadingFileName)) {
							// preserveEntries true adds the previous current map's entries to the
							// loaded map. loadingFileName still equals this name here, so if
							// loadCache finds no registered map, its startLoader call returns
							// without starting another load.
							loadCache(fileName, true);
							if (fileName.equals(pendingLoadName)) {
								pendingLoadName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// Cleared only after the load is applied, which is what lets the
							// startLoader call inside loadCache see the same name and skip.
							loadingFileName = "";
						}
					}
				}
			} else if ("app.teldarel.a1324445.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("app.teldarel.a1324445.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("app.teldarel.a1324445.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A missing merge source is only recorded in preferences; it does not touch
					// loadingFileName and sends no broadcast.
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("app.teldarel.a1324445.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("app.teldarel.a1324445.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("app.teldarel.a1324445.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * With a registered map, that map becomes current with this service's callbacks attached.
	 * Without one, a fresh empty map is installed and registered, and a load is requested.
	 * currentFileName becomes the given name in both cases.
	 */
	final void loadCache(String cacheFileName, boolean preserveEntries) {
		AudioCacheMap cache = getCache(cacheFileName);
		if (cache == null) {
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
			currentCache.statusCallback = statusCallback;
			putCache(cacheFileName, currentCache);
			startLoader(cacheFileName);
		} else {
			cache.deleteCallback = deleteCallback;
			cache.statusCallback = statusCallback;
			// Merges only when there is a previous map that is a different object, so a map is
			// never added into itself.
			if (preserveEntries && (currentCache !=null) && cache != currentCache) {
				cache.addAll(currentCache);
			}
			currentCache = cache;
		}
		currentFileName = cacheFileName;
	}

	/**
	 * Merges only a non-empty name that differs from currentFileName and is already registered;
	 * otherwise it returns false and changes nothing. The loaded map absorbs the current entries
	 * and becomes current, and then the source file is deleted in the background, marked not found
	 * and removed from the registry.
	 */
	boolean mergeToCurrent(String cacheFileName) {
		boolean success = false;
		if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName)) {
			AudioCacheMap cache = getCache(cacheFileName);
			if (cache != null) {
				cache.deleteCallback = deleteCallback;
				cache.statusCallback = statusCallback;
				if (cache != currentCache && currentCache != null) {
					cache.addAll(currentCache);
				}
				currentCache = cache;
				// Registers the merged map under the current name so getCache(currentFileName)
				// returns it; when currentFileName is empty, putCache ignores this.
				putCache(currentFileName, currentCache);
				File targetFile = getFileStreamPath(cacheFileName);
				String path = targetFile.getAbsolutePath();
				if (targetFile.exists()) {
					// The result of deleting the merged source file is ignored.
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onDeleteResult(boolean success) {

						}
					});
					deleteTask.execute(path);
				}
				markNotFound(AudioCacheService.this, cacheFileName);

				// Removes the source entry from the registry, because its entries now live under
				// the current name.
				putCache(cacheFileName, null);
				success = true;
			}
		}
		return success;
	}

	/**
	 * An event counts as the current cache's when its AUDIO_CACHE_FILENAME equals currentFileName,
	 * or else when the current map holds the URI. A finished download tagged with another cache
	 * name is also passed on to the updater service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("app.teldarel.a1324445.extra.AUDIO_CACHE_FILENAME");
			boolean mergeToCurrent = false;
			// The download intent carries currentFileName as it was at start time, so an empty
			// current name and an empty tag also match here.
			if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName)) {
				mergeToCurrent = true;
			}
			if ("app.teldarel.a1324445.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.a1324445.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mergeToCurrent || currentCache.contains(fromUri)) {
						String localPath = intent.getStringExtra("app.teldarel.a1324445.extra.TO_PATH");
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						// Tracking the URI here as well lets isDownloading cover downloads that
						// another caller started for the current cache.
						addDownloading(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("app.teldarel.a1324445.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("app.teldarel.a1324445.extra.TO_PATH", localPath);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			// This check is a separate if rather than an else-if, but since the action strings
			// differ, only one branch runs per event.
			if ("app.teldarel.a1324445.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.a1324445.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mergeToCurrent || currentCache.contains(fromUri)) {
						String localPath = intent.getStringExtra("app.teldarel.a1324445.extra.TO_PATH");
						currentCache.setCached(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("app.teldarel.a1324445.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("app.teldarel.a1324445.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						// Computed before the URI is removed from downloadingUris below; once
						// removed, isDownloading would return false.
						boolean active = mergeToCurrent || isDownloading(fromUri);

						if (downloadingUris != null) {
							downloadingUris.remove(fromUri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(fromUri, localPath);
						// Only downloads tied to this service lower the counter; reaching zero
						// saves pending changes and removes the foreground notification.
						if (active) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download tagged with another cache, the updater service records the
					// result into that cache. All original extras are copied, so AUTOPLAY and
					// AUTOPLAY_INTENT travel with it, and its outcome comes back through
					// AudioCacheUpdaterReceiver.
					if (!mergeToCurrent) {
						String localPath = intent.getStringExtra("app.teldarel.a1324445.extra.TO_PATH");
						if (audioCacheFileName != null && audioCacheFileName.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& localPath != null && localPath.length() > 0) {
							Intent updateIntent = new Intent("app.teldarel.a1324445.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("app.teldarel.a1324445.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updateIntent.putExtra("app.teldarel.a1324445.extra.KEY", fromUri);
							updateIntent.putExtra("app.teldarel.a1324445.extra.PATH", localPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("app.teldarel.a1324445.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.a1324445.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mergeToCurrent || currentCache.contains(fromUri)) {
						long bytes = intent.getLongExtra("app.teldarel.a1324445.extra.PROGRESS_BYTES", 0);
						long maxBytes = intent.getLongExtra("app.teldarel.a1324445.extra.TOTAL_BYTES", 0);
						String localPath = intent.getStringExtra("app.teldarel.a1324445.extra.TO_PATH");
						// Shows only the last path segment: "/x/y/song.mp3" becomes "song.mp3". A
						// backslash is searched only when the path has no slash, and a path with
						// neither is shown whole.
						String fileName = "";
						if (localPath != null) {
							fileName = localPath;
							int s = fileName.lastIndexOf('/');
							if (s < 0) {
								s = fileName.lastIndexOf('\\');
							}
							if (s >= 0) {
								s++;
								fileName = fileName.substring(s);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) maxBytes, (int) bytes, false)
								.build();
						// Posted under the foreground notification's id, so it updates that
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("app.teldarel.a1324445.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.a1324445.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mergeToCurrent || currentCache.contains(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
						boolean active = mergeToCurrent || isDownloading(fromUri);
						if (active) {
							if (downloadingUris != null) {
								downloadingUris.remove(fromUri);
								if (downloadingUris.isEmpty()) {
									downloadingUris = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("app.teldarel.a1324445.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("app.teldarel.a1324445.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mergeToCurrent || currentCache.contains(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
						// A non-empty message is sent in the FILE extra; without one,
						// broadcastError sends an empty FILE.
						String errorMessage = intent.getStringExtra("app.teldarel.a1324445.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("app.teldarel.a1324445.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("app.teldarel.a1324445.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

						boolean active = mergeToCurrent || isDownloading(fromUri);
						if (active) {
							if (downloadingUris != null) {
								downloadingUris.remove(fromUri);
								if (downloadingUris.isEmpty()) {
									downloadingUris = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Results are keyed by the KEY extra. Only URIs still in downloadingUris lower the active
	 * count, and SAVED broadcasts DOWNLOADED in both cases.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("app.teldarel.a1324445.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("app.teldarel.a1324445.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String localPath = intent.getStringExtra("app.teldarel.a1324445.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("app.teldarel.a1324445.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("app.teldarel.a1324445.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					// Checked before removal, for the same reason as in the downloader receiver.
					boolean active = isDownloading(uri);
					if (active) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(uri, localPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, localPath);
					}
				}
			} else if ("app.teldarel.a1324445.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("app.teldarel.a1324445.extra.KEY");
				if (uri != null && uri.length() > 0) {
					boolean active = isDownloading(uri);
					if (active) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("app.teldarel.a1324445.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("app.teldarel.a1324445.extra.KEY");
				if (uri != null && uri.length() > 0) {
					boolean active = isDownloading(uri);
					if (active) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public final boolean requestDownload(String fromUri) {
		// Shorthand for a download with no overwrite and no autoplay.
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already being downloaded, when it is cached and its file exists
	 * (status READY and an ALREADY_IN_CACHE broadcast), or when a new download starts. It returns
	 * false with no broadcast when there is no map, the URI is empty, or the device is offline.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean success = false;
		if (isDownloading(fromUri)) {
			success = true;	// Already queued or downloading
		} else {
			// Built before the checks, but only shown if a download actually starts.
			NotificationCompat.Builder builder = getNotificationBuilder();
			Notification notification = builder
					.setContentText("")
					.build();
			if (currentCache != null && fromUri != null && fromUri.length() > 0) {
				// An item marked cached whose file is missing falls through and is downloaded
				// again.
				if (!overwrite && currentCache.isCached(fromUri)) {
					String localPath = currentCache.getFilePath(fromUri);
					File file = new File(localPath);
					if (file.exists()) {
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
						broadcastAlreadyInCache(fromUri, localPath);
						success = true;
					}
				}
				if (!success) {
					if (ConnectivityChecker.isConnected()) {
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
						File cacheFolder = new File(currentCache.getFolderPath());
						cacheFolder.mkdirs();
						// The new file name is stored before TO_PATH is read, so getFilePath
						// returns the path under that new name.
						String newFileName = currentCache.createFileName(fromUri);
						currentCache.setFileName(fromUri, newFileName);
						Intent downloadIntent = new Intent(this, FileDownloader.class);
						downloadIntent.putExtra("app.teldarel.a1324445.extra.FROM_URI", fromUri);
						downloadIntent.putExtra("app.teldarel.a1324445.extra.TO_PATH", currentCache.getFilePath(fromUri));
						downloadIntent.putExtra("app.teldarel.a1324445.extra.ACCEPT_HEADER", "audio/*");
						downloadIntent.putExtra("app.teldarel.a1324445.extra.AUTOPLAY", autoplay);
						// This tag is how FileDownloaderReceiver later decides whether the result
						// belongs to the current map or goes to the updater.
						downloadIntent.putExtra("app.teldarel.a1324445.extra.AUDIO_CACHE_FILENAME", currentFileName);
						downloadIntent.putExtra("app.teldarel.a1324445.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							downloadIntent.putExtra("app.teldarel.a1324445.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						// The overwrite argument only bypasses the cached check above; the
						// downloader itself always receives false.
						downloadIntent.putExtra("app.teldarel.a1324445.extra.OVERWRITE", false);
						ArrayList<String> unacceptableTypes = new ArrayList<>();
						// Passed so the downloader can reject an HTML response in place of audio.
						unacceptableTypes.add("text/html");
						downloadIntent.putStringArrayListExtra("app.teldarel.a1324445.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
						// Raises activeDownloads and enters the foreground before the downloader
						// starts, so the count is already up when its first event arrives.
						showForegroundNotification(notification);
						startService(downloadIntent);
						// Tracked so a repeated call for the same URI returns at the top without
						// starting a second download.
						addDownloading(fromUri);
						success = true;
					}
				}
			}
		}
		return success;
	}

	public final boolean isCached(String name) {
		// False when there is no current map.
		return currentCache != null && currentCache.isCached(name);
	}

	public final CacheItem getItem(String cacheItemUuid) {
		// Falls back to CacheItem.empty() when there is no current map.
		return currentCache != null ? currentCache.getItem(cacheItemUuid) : CacheItem.empty();
	}

	public final boolean hasItem(String name) {
		return currentCache != null && currentCache.contains(name);
	}

	public final String getItemName(String cacheItemUuid) {
		return currentCache != null ? currentCache.getName(cacheItemUuid) : "";
	}

	public final String getItemPath(String cacheItemUuid) {
		return currentCache != null ? currentCache.getFilePath(cacheItemUuid) : "";
	}

	/**
	 * Returns true once the item is found cached, even if its path is empty. It returns false with
	 * no map, an empty id, no connectivity, or an uncached item. The delete runs in the
	 * background, and its callback broadcasts DELETED or an error.
	 */
	public final boolean deleteItem(final String cacheItemUuid) {
		boolean handled = false;
		if (currentCache != null && cacheItemUuid != null && cacheItemUuid.length() > 0) {
			if (ConnectivityChecker.isConnected()) {
				if (currentCache.isCached(cacheItemUuid)) {
					final String filePath = currentCache.getFilePath(cacheItemUuid);
					if (filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						if (file.exists()) {
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onDeleteResult(boolean success) {
									if (success) {
										currentCache.setCached(cacheItemUuid, false);
										currentCache.setStatus(cacheItemUuid, CacheItem.CacheStatus.READY);
										broadcastDeleted(cacheItemUuid, filePath);
									} else {
										broadcastErrorMessage(cacheItemUuid, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							});
							deleteTask.execute(filePath);
						} else {
							// A file that is already gone only resets the flags; no DELETED
							// broadcast is sent.
							currentCache.setCached(cacheItemUuid, false);
							currentCache.setStatus(cacheItemUuid, CacheItem.CacheStatus.READY);
						}
					}
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * Ignored while there is no current map; the map's statusCallback then broadcasts the change.
	 */
	public final void setItemStatus(String cacheItemUuid, CacheItem.CacheStatus cacheStatus) {
		if (currentCache != null) {
			currentCache.setStatus(cacheItemUuid, cacheStatus);
		}
	}

	/**
	 * Ignored while there is no current map.
	 */
	public final void setItemPriority(String cacheItemUuid, int priority) {
		if (currentCache != null) {
			currentCache.setPriority(cacheItemUuid, priority);
		}
	}

	/**
	 * Sets priority and status in one call on the current map.
	 */
	public final void setItemPriorityStatus(String cacheItemUuid, int priority, CacheItem.CacheStatus cacheStatus) {
		if (currentCache != null) {
			currentCache.setPriorityAndStatus(cacheItemUuid, priority, cacheStatus);
		}
	}

	/**
	 * Pinning maps directly onto the cached flag.
	 */
	public final void setItemPinned(String cacheItemUuid, boolean pinUuid) {
		if (currentCache != null) {
			currentCache.setCached(cacheItemUuid, pinUuid);
		}
	}

	public final String getCurrentPath() {
		// Returns the current map's folder, or "" without a map.
		return currentCache != null ? currentCache.getFolderPath() : "";
	}

	/**
	 * Saves the current map under the given name; ignored for an empty name or a name already
	 * saving.
	 */
	final void saveCache(String name) {
		startSaver(name, currentCache);
	}

}
