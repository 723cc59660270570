/*
 * A plain mutable record whose fields AudioCacheMap reads and writes under its lock; a new item is
 * uncached and READY, with priority 0 and no file name.
 */
package app.teldarel.a1324445;

/**
 * One entry of an AudioCacheMap: the source URI it is kept under, the name of its local file,
 * whether that file is cached, its status and its priority.
 */
public class CacheItem {
	public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

	public final String key;
	public String fileName = "";
	public boolean cached = false;
	public CacheStatus status = CacheStatus.READY;
	public int priority = 0;

	public CacheItem(String key) {
		this.key = key;
	}

	/**
	 * Returns a new instance on each call, so a caller that changes it affects no other caller and
	 * no map.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
