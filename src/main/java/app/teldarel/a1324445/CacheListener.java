/*
 * AudioCacheMap.setStatus calls StatusCallback outside its lock and passes the item's key as the
 * first argument.
 */
package app.teldarel.a1324445;

/**
 * What a holder of an AudioCacheMap listens to.
 */
public interface CacheListener {
	interface StatusCallback {
		void onStatusChanged(String fileName, CacheItem.CacheStatus status);
	}
}
