/*
 * Drives a Playlist through three jobs. A load reads a private file through Playlist.Storage and
 * keeps it only when it is young enough. An expand rebuilds the current playlist from four
 * string-array resources through Playlist.Expander. A save writes the current or the expanded
 * playlist. Results leave by the static currentPlaylist, AudioService's two hooks and local
 * broadcasts, while the status mirrored into shared preferences backs the static queries. The
 * loader and expander are kept in fields so that the main thread can cancel the job running on the
 * worker thread.
 */
package app.teldarel.a1324445;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread.
 * Cancellation is taken in onStartCommand, because a queued cancel intent would only reach
 * onHandleIntent after the running job. Each status change is also written to shared preferences,
 * so other components can read it without a service instance.
 */
public class PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, while the EXTRA_ keys use a shorter prefix of
     * their own.
     */
    private static final String PREFIX = "app.teldarel.a1324445.Audioplayer_1587742012_e4fb6507d4.PlaylistManager.";
    /**
     * The status is stored in this preferences file under the key STATUS.
     */
    private static final String PREFS_NAME = "app.teldarel.a1324445.Audioplayer_1587742012_e4fb6507d4.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "app.teldarel.a1324445.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "app.teldarel.a1324445.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "app.teldarel.a1324445.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "app.teldarel.a1324445.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "app.teldarel.a1324445.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "app.teldarel.a1324445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "app.teldarel.a1324445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "app.teldarel.a1324445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS = "app.teldarel.a1324445.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 86,400,000 ms. The int product is below 2,147,483,647, so it does not overflow before it is
     * widened to long.
     */
    private static final long ONE_DAY_MILLISECS = 24*3600*1000;

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate, which runs before any onHandleIntent, so the broadcast helpers can rely on
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist share
     * it with other classes.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Each instance starts at UNKNOWN, while the copy in preferences outlives the instance and can
     * still show a value from an earlier one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, so onDestroy and a cancel reach only the newest
     * Storage.
     */
    private volatile Playlist.Storage playlistLoader;
    private volatile Playlist.Expander playlistExpander;

    // status

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Returns UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException if the
     * stored name is no longer a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Since contains is checked first, the default passed to getString is never what gets
        // returned.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String prefValue = prefs.getString("STATUS", result.name());
            result = PlaylistStatus.valueOf(prefValue);
        }
        return result;
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void saveStatus(String prefName, PlaylistStatus prefValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, prefValue.name());
                editor.commit();
            }
        }
    }

    // factory methods

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. When the extra is absent,
     * onHandleIntent uses one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
                PlaylistManager.ACTION_LOAD,
                null,
                context,
                PlaylistManager.class
        );
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    // life cycle methods

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance gives one manager per process, so this service and the cache services post
        // to the same receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not abandoned. Only loads and
        // expansions are marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
           if (playlistLoader.state == Playlist.Storage.State.LOADING
                   || playlistLoader.state == Playlist.Storage.State.SAVING) {
               playlistLoader.state = Playlist.Storage.State.CANCELLED;
           }
        }
        if (playlistExpander != null) {
            // LOADING is the expander's initial state, so an expander that exists but has not
            // started expanding is cancelled too.
            if (playlistExpander.state == Playlist.Expander.State.LOADING
                    || playlistExpander.state == Playlist.Expander.State.EXPANDING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // stopSelf does not stop the job that is already running. The loader and expander
            // flags are what make that job end early. super still queues this intent, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing resets this to false, so once a cancel reaches this instance, every
                // later load or expand it handles reports cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Storage.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes through super, which queues it behind the running job.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so preferences show LOADING even for a
                // request that is rejected at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A file saved 30 hours ago is 108,000,000 ms old, which exceeds the default of
                // 86,400,000, so it is STALE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A null filename gives an error broadcast with no FILENAME extra, and an empty
                // one gives an empty FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null when the file is missing, stale, unreadable or the load was
                    // cancelled, and status says which one.
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading finishes, so a cancel that arrives mid-load reports
                    // CANCELLED_LOADING even if the file was read.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        // playlistExpander may still hold the expander of an earlier expand job of
                        // this instance, so an expansion cancelled then also makes this load
                        // report cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, non-cancelled
                            // load.
                            currentPlaylist = newPlaylist;
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            // The ID is whatever the file stored, possibly "".
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                    } else {
                        // EXTRA_STATUS says why: NOT_FOUND, STALE or ERROR_LOADING. It stays
                        // LOADING if the loader ended in FAILED without an exception.
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Reads the field, which loadPlaylist has just set.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the playlist is checked, so preferences show EXPANDING even when
                // there is nothing to expand.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                String currentPlaylistId = null;
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
                // playlist mid-expansion.
                final Playlist playlist = currentPlaylist;
                // Nothing has been loaded or set yet, so the error broadcast carries neither a
                // filename nor an ID.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    currentPlaylistId = playlist.id;
                    // Callers pass all four array resource IDs. A missing extra yields 0, which is
                    // not a valid resource ID.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // An empty filename disables saving. A null filename leaves the choice to the
                    // extra, and savePlaylist then ends in ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that came before this job skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread.
                            playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // All four arrays are read before expand runs, so a missing or
                                // short resource fails here or inside expand.
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits URI and naming settings from the
                                // playlist being expanded.
                                playlistExpander.baseUri = playlist.baseUri;
                                playlistExpander.extension = playlist.extension;
                                playlistExpander.suffix = playlist.suffix;
                                playlistExpander.trackTypeExtension = playlist.trackTypeExtension;
                                // build returns the playlist even after a cancel mid-loop, and the
                                // check below then drops it.
                                newPlaylist = playlistExpander.
                                        expand(audioFiles, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // Asks the expander this job created, so a cancel that came during expand is
                    // reported even though newPlaylist holds part of the tracks.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (newPlaylist != null) {
                        // Set before the AudioService hook and the broadcast, so anyone reading
                        // the status during them sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // update current playlist
                            currentPlaylist = newPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                        // Saving runs inside this same job, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Saves the new playlist, which is now also currentPlaylist.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when no expansion ran, as when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or an empty filename, savePlaylist ends in ERROR_SAVING
                // and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                // A snapshot, so a concurrent setCurrentPlaylist cannot change which playlist gets
                // written.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand()
            }
        }
    }

    // helpers

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // A new Storage for each load, so the CANCELLED state of an earlier one does not carry
        // over, and a cancel can reach this one through the field.
        playlistLoader = new Playlist.Storage();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the load's own duration does not count toward the
                // file's age.
                long millisecsBefore = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // load leaves FAILED only by throwing, so after a normal return this test fails
                // only on a cancel. A cancelled load returns null and leaves status at LOADING for
                // the caller to change.
                if (! playlistLoader.isCancelled() && playlistLoader.state != Playlist.Storage.State.FAILED) {
                    // A saved time later than the current time gives a negative age, which the >=
                    // 0 test rejects unless maxAgeMillisecs is 0 or less.
                    long currentPlaylistAgeMillisecs = millisecsBefore - playlistLoader.timestamp;
                    // A max age of 0 accepts any age. With a max age of 3,600,000 and an age of
                    // 3,700,000, the file is STALE.
                    if (maxAgeMillisecs <= 0 || (currentPlaylistAgeMillisecs >= 0 && currentPlaylistAgeMillisecs <= maxAgeMillisecs)) {
                        // The copy gets its own track list, so the published playlist does not
                        // share a list with this loader.
                        result = new Playlist(playlistLoader, this);
                        // FRESH is set before AudioService is notified, so a status read during
                        // that callback already shows FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must come before the next
                // one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every path that does not reach the early return falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            // ACTION_SAVE has already set SAVING, but the expand path arrives here with status
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy skips cancelling it while the status is SAVING.
            playlistLoader = new Playlist.Storage(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is recorded before the broadcast, so receivers that read the status
                    // see it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The status is set before broadcastError, which copies it into EXTRA_STATUS.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // broadcasting events

    private void broadcastPlaylistSaved(String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Filename and playlist ID are only added when non-null, so receivers must allow for their
     * absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The field as it is at send time, such as ERROR_SAVING or CANCELLED_LOADING.
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcIntent);
    }

    // queries

    static Playlist getCurrentPlaylist() {
        // null until a load or expand succeeds or setCurrentPlaylist stores a playlist.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the persisted status, not the field. A value left at LOADING, EXPANDING or SAVING
     * stays until the next setStatus overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // readStatus is passed straight through, so an unknown stored name surfaces here as
        // IllegalArgumentException.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
