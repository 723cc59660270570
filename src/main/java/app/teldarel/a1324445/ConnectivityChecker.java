/*
 * Answers whether an active network is connected, using a static context that stays null until it
 * is set.
 */
package app.teldarel.a1324445;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's network state through the application context that AudioCacheService hands
 * on when it is created.
 */
public class ConnectivityChecker {
	static Context context;

	public static boolean isConnected() {
		// Returns false while context is unset or when no network is active.
		ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
