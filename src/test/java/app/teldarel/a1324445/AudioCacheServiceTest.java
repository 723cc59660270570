/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves four fixed
 * responses. Each test sends the service action intents, or calls its methods directly. runUntil
 * then plays the system's part: it creates and starts any services the service asked for, and it
 * idles the main looper so local broadcasts arrive. Every broadcast the service and its downloader
 * send is caught by one receiver into a list, and find looks it up by event and source URI. Cache
 * file names get a nanoTime suffix so that tests never read each other's saved maps.
 */
package app.teldarel.a1324445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService the way Android does: started with its intents or bound, and every
 * service it starts is created and started in turn (runUntil), on the main looper and the
 * services' own worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes for the action, broadcast and extra names, completed with the event name, as in
	 * ACTION + "DOWNLOAD".
	 */
	private static final String ACTION = "app.teldarel.a1324445.AudioCache.action.";
	private static final String BROADCAST = "app.teldarel.a1324445.AudioCache.broadcast.";
	private static final String EXTRA = "app.teldarel.a1324445.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The receiver fills this list on the main looper, so it only grows while the looper is idled.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		IntentFilter filter = new IntentFilter();
		for (String event : new String[]{"STATUS_CHANGE", "ERROR", "LOADED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "SAVED"}) {
			filter.addAction(BROADCAST + event);
		}
		// The downloader's progress broadcast has its own prefix, separate from the cache
		// service's events.
		filter.addAction("app.teldarel.a1324445.FileDownloader.broadcast.PROGRESS");
		// Intent filter matching requires every category on an intent to be listed in the filter,
		// so broadcasts carrying CATEGORY_DEFAULT only get through with this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The service is created and started once with START, using start id 1. Later commands in
		// the tests use ids 2 to 4.
		controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
		service = controller.get();
		// Port 0 lets the system choose a free port, and url reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The 40000-byte body is large enough for a progress broadcast with a known total.
		// page.mp3 has the wrong content type and gone.mp3 answers 404, so both drive the error
		// paths.
		serve("/a.mp3", "audio/mpeg", 200, new byte[40000]);
		serve("/b.mp3", "audio/mpeg", 200, "second track".getBytes());
		serve("/page.mp3", "text/html; charset=utf-8", 200, "<html></html>".getBytes());
		serve("/gone.mp3", "audio/mpeg", 404, "not here".getBytes());
		server.start();
	}

	@After
	public void tearDown() {
		// The server stops first, then the service is destroyed, and the receiver is unregistered
		// last so that broadcasts sent during destroy can still be recorded.
		server.stop(0);
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void serve(String path, String type, int code, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// Passing the body length sends a fixed Content-Length, which the downloader can
			// report as TOTAL_BYTES.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static String name(String base) {
		// The nanoTime suffix keeps cache file names distinct between tests, because the app's
		// file storage may outlive a single test.
		return base + System.nanoTime();
	}

	/**
	 * Extras come as name/value pairs, and each name gets the EXTRA prefix. Every command uses
	 * start id 2.
	 */
	private void start(String action, String... extras) {
		Intent intent = new Intent(ACTION + action);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(EXTRA + extras[i], extras[i + 1]);
		}
		controller.withIntent(intent).startCommand(0, 2);
	}

	/**
	 * Plays Android's part until done: creates and starts each service that was started, and runs
	 * what was posted to the main thread.
	 */
	@SuppressWarnings("unchecked")
	private void runUntil(BooleanSupplier done) throws Exception {
		// The loop gives up after ten seconds, and the assertion reports "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Robolectric only records the services that were started. Each one is built again
			// from its class name and given its intent, until none are left.
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
				Robolectric.buildService(type, next).create().startCommand(0, 1);
			}
			// Idling the main looper delivers queued local broadcasts and runs work posted by the
			// worker threads. The short sleep gives those threads time to make progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Returns the first recorded broadcast of this event. A null uri matches any source.
	 */
	private Intent find(String event, String uri) {
		for (Intent intent : received) {
			if ((BROADCAST + event).equals(intent.getAction()) && (uri == null || uri.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Puts a cached item with a file on disk in the current map, as a finished download leaves it.
	 */
	private File cacheWithFile(String uri) throws IOException {
		// The file name comes from createFileName as a download would set it, and pinning the item
		// makes isCached true.
		service.currentCache.setFileName(uri, service.currentCache.createFileName(uri));
		service.setItemPinned(uri, true);
		File file = new File(service.getItemPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[]{1, 2, 3});
		return file;
	}

	@Test
	public void startCreatesTheChannelAndRegistersTheFourReceivers() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel("audio_cache"));
		// LocalBroadcastManager keeps its registrations in a private map, so reflection is the
		// only way to count them.
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		// The test's own receiver is the fifth.
		assertEquals(5, ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app))).size());
	}

	@Test
	public void downloadFetchesEachUriIntoTheCacheFolderAndSavesTheCacheWhenTheLastEnds() throws Exception {
		String cacheName = name("downloads");
		// A freshly named cache becomes the current one, and the final save is written under this
		// name.
		service.loadCache(cacheName, false);
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		// The autoplay intent is sent as an ordinary app broadcast through a PendingIntent, not
		// through LocalBroadcastManager, so it is checked in the app's broadcast intents.
		Intent autoplay = new Intent("test.AUTOPLAY");
		Intent request = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", a).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(request).startCommand(0, 2);
		start("DOWNLOAD", "FROM_URI", b);
		// Right after the request the item is already QUEUED and the service is in the foreground,
		// before any download thread has run.
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(a).status);
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// SAVED comes only after the last of the two downloads ends, so waiting for it covers
		// both.
		runUntil(() -> find("SAVED", null) != null);
		for (String uri : new String[]{a, b}) {
			assertNotNull(find("DOWNLOADING", uri));
			assertEquals(service.getItemPath(uri), find("DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH"));
			assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
			assertTrue(service.isCached(uri));
		}
		assertEquals(40000, new File(service.getItemPath(a)).length());
		// The downloader's progress broadcast carries the Content-Length of a.mp3, 40000.
		assertTrue(received.stream().anyMatch(i -> i.getAction().endsWith("PROGRESS") && i.getLongExtra(EXTRA + "TOTAL_BYTES", 0) == 40000));
		assertEquals("second track", new String(Files.readAllBytes(new File(service.getItemPath(b)).toPath())));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Reading the file back shows that both items were saved as cached.
		AudioCacheMap saved = AudioCacheMap.load(app, cacheName);
		assertTrue(saved.isCached(a) && saved.isCached(b));
	}

	@Test
	public void downloadAnswersFromTheCacheAndRefusesWhenOffline() throws Exception {
		// Nothing is served at this path, so the only way download can succeed is by answering
		// from the cache.
		String cached = url("/cached.mp3");
		File file = cacheWithFile(cached);
		assertTrue(service.download(cached, false, false, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file.getPath(), find("ALREADY_IN_CACHE", cached).getStringExtra(EXTRA + "TO_PATH"));
		// A cache hit starts no downloader service and shows no foreground notification.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, download returns false and does not even add the item.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.download(url("/a.mp3"), false, false, null));
		assertFalse(service.hasItem(url("/a.mp3")));
	}

	@Test
	public void refusedAndFailedDownloadsEndInAnErrorAndLeaveNoFile() throws Exception {
		String page = url("/page.mp3");
		String gone = url("/gone.mp3");
		service.requestDownload(page);
		service.requestDownload(gone);
		runUntil(() -> service.getItem(page).status == CacheItem.CacheStatus.ERROR && service.getItem(gone).status == CacheItem.CacheStatus.ERROR);
		// Exactly one ERROR broadcast is expected for each of the two URIs.
		assertEquals(2, received.stream().filter(i -> (BROADCAST + "ERROR").equals(i.getAction())).count());
		assertFalse(new File(service.getItemPath(page)).exists());
		assertFalse(new File(service.getItemPath(gone)).exists());
		assertFalse(service.isCached(page));
	}

	@Test
	public void downloadEndingForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		String first = name("first");
		service.loadCache(first, false);
		String a = url("/a.mp3");
		start("DOWNLOAD", "FROM_URI", a);
		// Switching the current cache mid-download means the result must be written into the first
		// file, not the map now in memory.
		service.loadCache(name("second"), false);

		runUntil(() -> find("DOWNLOADED", a) != null);
		assertFalse(service.hasItem(a));
		AudioCacheMap firstMap = AudioCacheMap.load(app, first);
		assertTrue(firstMap.isCached(a));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, firstMap.getItem(a).status);
		assertEquals(find("DOWNLOADED", a).getStringExtra(EXTRA + "TO_PATH"), firstMap.getFilePath(a));
		assertTrue(new File(firstMap.getFilePath(a)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndUncachesTheItem() throws Exception {
		String uri = url("/delete.mp3");
		File file = cacheWithFile(uri);
		start("DELETE", "FROM_URI", uri);
		runUntil(() -> find("DELETED", uri) != null);
		assertFalse(file.exists());
		assertEquals(file.getPath(), find("DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isCached(uri));
		// Deleting keeps the item in the map and sets it back to READY, while clearing the cached
		// flag and removing the file.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
	}

	@Test
	public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
		String cacheName = name("saved");
		// Setting a status on an unknown key adds the item, so the map has something to save.
		service.setItemStatus("k", CacheItem.CacheStatus.QUEUED);
		start("SAVE_CACHE", "FILENAME", cacheName);
		runUntil(() -> find("SAVED", null) != null);
		assertEquals(cacheName, find("SAVED", null).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.load(app, cacheName).getItem("k").status);

		// With ONLY_IF_CHANGED and nothing changed since the last save, the service starts no
		// saving service.
		Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", cacheName).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		controller.withIntent(onlyIfChanged).startCommand(0, 3);
		assertNull(shadowOf(app).getNextStartedService());
		service.setItemStatus("k", CacheItem.CacheStatus.ERROR);
		// Once the status has changed, the same request saves again, and the second SAVED shows
		// the new status on disk.
		controller.withIntent(onlyIfChanged).startCommand(0, 4);
		runUntil(() -> received.stream().filter(i -> (BROADCAST + "SAVED").equals(i.getAction())).count() == 2);
		assertEquals(CacheItem.CacheStatus.ERROR, AudioCacheMap.load(app, cacheName).getItem("k").status);
	}

	@Test
	public void loadCacheMakesAFileCurrentAndMergeAndDeleteFoldsAnotherIn() throws Exception {
		String cacheName = name("loaded");
		// A map built and saved directly stands in for a file left by an earlier run.
		AudioCacheMap onDisk = new AudioCacheMap(10, null);
		onDisk.setCached("k", true);
		onDisk.save(app, cacheName);
		start("LOAD_CACHE", "FILENAME", cacheName);
		runUntil(() -> find("LOADED", null) != null);
		assertTrue(service.isCached("k"));

		// A reload adds what the file has; the entries in memory are kept.
		onDisk.setStatus("n", CacheItem.CacheStatus.DOWNLOADED);
		onDisk.save(app, cacheName);
		service.setItemPriority("k", 7);
		// LOAD_CACHE without a file name reloads the current file.
		start("LOAD_CACHE");
		runUntil(() -> service.hasItem("n"));
		assertEquals(7, service.getItem("k").priority);

		String other = name("other");
		AudioCacheMap otherMap = new AudioCacheMap(10, null);
		otherMap.setStatus("m", CacheItem.CacheStatus.DOWNLOADED);
		otherMap.save(app, other);
		// The loader service is started directly. With MERGE_AND_DELETE it merges the other file
		// into the current map and then deletes the file, which is what runUntil waits for.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", other).putExtra(EXTRA + "MERGE_AND_DELETE", true));
		runUntil(() -> !app.getFileStreamPath(other).exists());
		assertTrue(service.isCached("k"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("m").status);
		// After the merge, a "notfound_" preference for that file name is expected to be true.
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + other, false));
	}

	@Test
	public void loadingAMissingFileEndsInAnError() throws Exception {
		service.loadCache(name("missing"), false);
		runUntil(() -> find("ERROR", null) != null);
		// A file that does not exist produces ERROR and never LOADED.
		assertNull(find("LOADED", null));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientsUseTheServiceThroughItsBinder() {
		// onBind returns a ServiceBinder whose service is this very instance, so bound clients
		// call the service's methods directly.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertSame(service, bound);
		bound.setItemPriorityStatus("k", 4, CacheItem.CacheStatus.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();
		// The STATUS_CHANGE broadcast carries the status's name and the item key, and it arrives
		// only once the main looper is idled.
		assertEquals("QUEUED", find("STATUS_CHANGE", null).getStringExtra(EXTRA + "STATUS"));
		assertEquals("k", find("STATUS_CHANGE", null).getStringExtra(EXTRA + "FILE"));
		assertEquals(4, bound.getItem("k").priority);
		assertTrue(bound.hasItem("k") && !bound.isCached("k"));
		bound.setItemPinned("k", true);
		assertTrue(bound.isCached("k"));
		assertEquals("", bound.getItemName("k"));
		assertEquals(service.currentCache.getFolderPath(), bound.getCurrentPath());
	}

	@Test
	public void cachingPastTheLimitDeletesALowerPriorityFile() throws Exception {
		String low = url("/low.mp3");
		File lowFile = cacheWithFile(low);
		// These items at priority 1, together with "low", fill the cache to its default size, so
		// the next pinned item goes past the limit.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
			service.setItemPriority("item" + i, 1);
			service.setItemPinned("item" + i, true);
		}
		service.setItemPinned("one more", true);
		shadowOf(Looper.getMainLooper()).idle();
		// "low" is the item that ends up evicted, and its file is deleted and reported with its
		// path.
		assertEquals(lowFile.getPath(), find("DELETED", low).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(lowFile.exists());
		assertFalse(service.isCached(low));

		// The next to go, "one more" (priority 0), has no file to delete.
		service.setItemPinned("and another", true);
		shadowOf(Looper.getMainLooper()).idle();
		// "one more" has no file name, so the failed deletion is reported as an ERROR naming that
		// key.
		Intent error = find("ERROR", null);
		assertEquals("one more", error.getStringExtra(EXTRA + "FILE"));
		assertEquals(app.getString(R.string.unable_to_delete_file, ""), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}
}
