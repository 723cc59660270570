/*
 * Keeps one CacheItem per source URI in insertion order. Any setter creates the item the first
 * time it names a key, so setters never fail on unknown keys, while getters hand back defaults
 * instead. Marking an item cached runs trim, which evicts while holding the lock and then deletes
 * files and calls back after releasing it. save and load share one binary layout: a count, then
 * key, file name, cached flag, status name and priority for each item. File paths join the item's
 * file name to one AudioCache folder in the public Music directory, and every map uses that same
 * folder.
 */
package app.teldarel.a1324445;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by their source URI. At most size items are cached: caching
 * one more deletes the file of the cached item with the lowest priority (the oldest of equals) and
 * reports it to deleteCallback. The saver, loader and updater use it on their worker threads, so
 * the items are only touched under the map's lock, and callbacks run outside it.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleteResult(String cacheItemUuid, String localPath, boolean success);
	}

	/**
	 * With size 0, trim evicts every cached item except the one it is told to keep.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * setStatus copies this into a local before the null check, so a change made between the check
	 * and the call cannot reach the call.
	 */
	public CacheListener.StatusCallback statusCallback;
	public DeleteCallback deleteCallback;
	private final int size;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int size, DeleteCallback deleteCallback) {
		this.size = size;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Get-or-create. It takes no lock itself, so its callers hold the map's lock, except load,
	 * which fills a map that no other thread has seen yet.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/**
	 * The lock is released before trim, which takes it again on its own. Passing key as the item
	 * to keep means the item just cached is never the one evicted.
	 */
	public void setCached(String key, boolean cached) {
		synchronized (this) {
			item(key).cached = cached;
		}
		if (cached) {
			trim(key);
		}
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			item(key).status = status;
		}
		CacheListener.StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(key, status);
		}
	}

	public synchronized void setPriority(String key, int priority) {
		item(key).priority = priority;
	}

	public void setPriorityAndStatus(String key, int priority, CacheItem.CacheStatus status) {
		setPriority(key, priority);
		setStatus(key, status);
	}

	/**
	 * Hands back the live item, so the caller reads its fields outside the lock. A missing key
	 * yields a fresh empty item that is not added to the map.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	/**
	 * The URI's last path segment in safe characters, behind the hash of the whole URI so that two
	 * URIs ending alike get two files.
	 */
	public String createFileName(String key) {
		// For example, a key ending in "/my song.mp3" gives the hex hash, then "_my_song.mp3". A
		// negative hash prints as eight unsigned hex digits. A URI with no path segment leaves
		// only the hash and "_".
		String last = Uri.parse(key).getLastPathSegment();
		return Integer.toHexString(key.hashCode()) + "_" + (last == null ? "" : last.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/**
	 * Empty while the item has no file name.
	 */
	public String getFilePath(String key) {
		String name = getName(key);
		return name.length() > 0 ? new File(getFolderPath(), name).getPath() : "";
	}

	public String getFolderPath() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	}

	/**
	 * Items of the other map replace those under the same key here.
	 */
	public void addAll(AudioCacheMap other) {
		// The copy is taken under the other map's lock and added under this one, so the two locks
		// are never held together. The CacheItem objects are not copied, so afterwards both maps
		// hold the same instances.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
		trim(null);
	}

	/**
	 * Each pass counts the cached items and picks the lowest-priority one other than keep; because
	 * the compare is strict, the first in insertion order wins a tie. Example: size 2, with A(5),
	 * B(3) and C(3) cached and keep C. The count is 3, which is more than 2, so B is uncached and
	 * its file deleted. The next pass counts 2 and returns. When keep is the only candidate,
	 * victim stays null and the loop ends even above size.
	 */
	private void trim(String keep) {
		while (true) {
			CacheItem victim = null;
			String path;
			synchronized (this) {
				int count = 0;
				for (CacheItem item : items.values()) {
					if (item.cached) {
						count++;
						if (!item.key.equals(keep) && (victim == null || item.priority < victim.priority)) {
							victim = item;
						}
					}
				}
				if (count <= size || victim == null) {
					return;
				}
				// The victim is uncached and its path captured while the lock is still held, so
				// another thread cannot pick the same victim.
				victim.cached = false;
				path = getFilePath(victim.key);
			}
			// An item with no file name gets success false, and the callback still fires, with an
			// empty path.
			boolean success = path.length() > 0 && new File(path).delete();
			DeleteCallback callback = deleteCallback;
			if (callback != null) {
				callback.onDeleteResult(victim.key, path, success);
			}
		}
	}

	/**
	 * Writes the items to the app's private file name, in the form that load() reads.
	 */
	public synchronized void save(Context context, String name) throws IOException {
		// The lock is held for the whole write, so setters on other threads wait for it. writeUTF
		// throws UTFDataFormatException, an IOException, for a string that encodes to more than
		// 65535 bytes.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
			out.writeInt(items.size());
			for (CacheItem item : items.values()) {
				out.writeUTF(item.key);
				out.writeUTF(item.fileName);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.priority);
			}
		}
	}

	/**
	 * Throws FileNotFoundException when there is no such file, and IOException or
	 * IllegalArgumentException when it is not in the form save() writes.
	 */
	public static AudioCacheMap load(Context context, String name) throws IOException {
		// The file stores no size, so the limit comes from AudioCacheService; both callbacks start
		// null.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
			// A count of zero or less gives an empty map. A key that appears twice in the file
			// merges into one item, and the later values win.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readUTF());
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.priority = in.readInt();
			}
		}
		return map;
	}
}
