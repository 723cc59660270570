/*
 * Drives the playlist manager service through Robolectric with request intents and checks the
 * local broadcasts it sends back. Each test builds and starts the service with an intent, then
 * takes results from a list that a receiver fills. The receiver is registered before each test and
 * unregistered after it. Jobs run on the service's own worker thread, so the helper that waits for
 * results keeps idling the main looper until a broadcast arrives. Shared state, such as the
 * current playlist, is set through static methods of the manager before a job starts.
 */
package app.teldarel.a1324445;

import static app.teldarel.a1324445.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the playlist manager as Android does; its jobs run on its own worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty list and
     * never sees broadcasts an earlier test left unread.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(BROADCAST_PLAYLIST_SAVED);
        filter.addAction(BROADCAST_ERROR);
        // An intent matches only if every one of its categories is listed in the filter, so this
        // lets broadcasts that carry the default category through; broadcasts with no category
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Intent request(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    private ServiceController<PlaylistManager> start(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, which queues the
        // intent for the worker thread; the call returns before the job finishes, so results must
        // be awaited with next().
        return Robolectric.buildService(MANAGER, intent).create().startCommand(0, 1);
    }

    /**
     * Waits for the next broadcast of the manager and gives it back.
     */
    private Intent next() throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds. Local broadcast receivers are called on the main
        // looper, which only runs when it is idled here, so without the idle call the list would
        // stay empty and the test would fail with "timed out" instead of hanging.
        for (long end = System.currentTimeMillis() + 10000; received.isEmpty(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removes the oldest entry, so successive calls return broadcasts in the order they were
        // sent.
        return received.remove(0);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    private static Playlist playlist(String id) {
        Playlist.Expander expander = new Playlist.Expander(id, "Title of " + id);
        expander.baseUri = "https://example.org/audio/";
        expander.extension = "mp3";
        expander.suffix = "-hq";
        return expander.expand(new String[]{"one"}, new String[]{"One"}, new String[]{"First"}, new String[]{"ogg"}).build();
    }

    @Test
    public void aSavedPlaylistLoadsBackAsTheCurrentOne() throws Exception {
        Playlist saved = playlist("saved");
        setCurrentPlaylist(saved);
        start(request(ACTION_SAVE, "saved.playlist"));
        assertEquals(BROADCAST_PLAYLIST_SAVED, next().getAction());

        // Clears the current playlist, so the assertions below can pass only if the load rebuilds
        // it from the saved file.
        setCurrentPlaylist(null);
        start(createLoadIntent(app, "saved.playlist"));
        Intent loaded = next();
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        Playlist current = getCurrentPlaylist();
        // A successful load also hands the same instance to AudioService.
        assertSame(current, AudioService.playlist);
        assertEquals("Title of saved", current.title);
        assertEquals("https://example.org/audio/one-hq.mp3", current.tracks.get(0).uri);
        assertEquals("First", current.tracks.get(0).description);
    }

    @Test
    public void loadsThatFindNoFreshFileSayWhy() throws Exception {
        start(createLoadIntent(app, "missing.playlist"));
        Intent missing = next();
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        new Playlist.Storage(playlist("old")).save(app, "old.playlist");
        // Waiting 20 ms against a 10 ms maximum age makes the file at least twice as old as
        // allowed, so the load should report STALE rather than load it.
        Thread.sleep(20);
        start(createLoadIntent(app, "old.playlist")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status(next()));

        // An empty filename is expected to end in an error broadcast, not in NOT_FOUND like the
        // missing file above.
        start(createLoadIntent(app, ""));
        Intent error = next();
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_LOADING", status(error));
    }

    @Test
    public void expandBuildsATrackForEachFileAndSavesTheResult() throws Exception {
        Playlist base = playlist("base");
        // With this flag on, each track's type replaces the extension; the uri check below expects
        // files[1] + "-hq." + types[1].
        base.trackTypeExtension = true;
        setCurrentPlaylist(base);
        start(request(ACTION_EXPAND, "expanded.playlist")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        // Saving after expanding is expected to produce two broadcasts in this order: first
        // EXPANDED, then SAVED.
        Intent expanded = next();
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals("base", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, next().getAction());

        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        // Reads the file back without the service, so the check covers what was actually written,
        // not only the copy held in memory.
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(app, "expanded.playlist");
        Playlist stored = new Playlist(storage, app);
        assertEquals(files.length, stored.tracks.size());
        assertEquals("https://example.org/audio/" + files[1] + "-hq." + types[1], stored.tracks.get(1).uri);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[2], stored.tracks.get(2).title);
        assertEquals(stored.tracks.size(), getCurrentPlaylist().tracks.size());
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void jobsWithoutAPlaylistEndInErrors() throws Exception {
        setCurrentPlaylist(null);
        start(request(ACTION_EXPAND, "none.playlist"));
        assertEquals("ERROR_EXPANDING", status(next()));
        start(request(ACTION_SAVE, "none.playlist"));
        assertEquals("ERROR_SAVING", status(next()));
        setCurrentPlaylist(playlist("unnamed"));
        start(request(ACTION_SAVE, null));
        assertEquals("ERROR_SAVING", status(next()));
        // None of the failed jobs may leave a file with this name behind.
        assertFalse(app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelEndsARunningLoadOrExpansion() throws Exception {
        setCurrentPlaylist(playlist("cancelled"));
        String[] jobs = {ACTION_LOAD, ACTION_EXPAND};
        String[] outcomes = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < jobs.length; i++) {
            ServiceController<PlaylistManager> controller = Robolectric.buildService(MANAGER).create();
            // Holds the worker thread, so the cancel arrives while the job is the running one.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            CountDownLatch hold = new CountDownLatch(1);
            // Posted before any start command, this runnable is the first message on the worker
            // thread and blocks it until countDown, so the job below cannot start early.
            new Handler((Looper) looper.get(controller.get())).post(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            controller.withIntent(request(jobs[i], "cancelled.playlist")).startCommand(0, 1);
            // The cancel is sent with start id 2 while the worker is still held, so the service
            // receives it before the job with start id 1 has run.
            controller.withIntent(new Intent(ACTION_CANCEL)).startCommand(0, 2);
            // Releases the worker; the job is then expected to notice the cancel and report the
            // matching CANCELLED status.
            hold.countDown();
            Intent error = next();
            assertEquals(BROADCAST_ERROR, error.getAction());
            assertEquals(outcomes[i], status(error));
        }
    }

    @Test
    public void theStatusIsReadFromPreferences() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Columns follow the three checks below: loading or expanding, expanding, and saving or
        // expanding. For example, EXPANDING makes all three true and SAVED makes none true.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            app.getSharedPreferences("app.teldarel.a1324445.Audioplayer_1587742012_e4fb6507d4.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(expected[i][0], isLoadingOrExpanding(app));
            assertEquals(expected[i][1], isExpanding(app));
            assertEquals(expected[i][2], isSavingOrExpanding(app));
        }
    }
}
