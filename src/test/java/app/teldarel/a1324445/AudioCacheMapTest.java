/*
 * Checks AudioCacheMap on its own, with no service around it: status changes, eviction once more
 * items are cached than the limit allows, merging with addAll, and saving and loading through the
 * app's file storage. Each test starts from a fresh map with a limit of two. Its deletion callback
 * and, when set, its status callback append text to one shared list, so every test can assert the
 * exact events and their order.
 */
package app.teldarel.a1324445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * The limit of two means a third cached item forces an eviction, and each eviction is logged
     * as "deleted key success".
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> events.add("deleted " + key + " " + success));

    @Test
    public void setStatusAddsAnUnknownKeyAndTellsTheCallback() {
        // The status callback is a public field set after construction, so only this test records
        // status events.
        map.statusCallback = (key, status) -> events.add(key + " " + status);
        map.setStatus("new", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.contains("new"));
        assertFalse(map.isCached("new"));
        assertEquals(List.of("new QUEUED"), events);
    }

    @Test
    public void pastTheLimitTheLowestPriorityCachedItemGoesOldestFirst() throws IOException {
        map.setPriority("high", 5);
        map.setCached("high", true);
        map.setFileName("low", "low.mp3");
        // getFilePath only works once setFileName has given the key a name, and the cache folder
        // may not exist yet, so its parent folders are created before the file is written.
        File file = new File(map.getFilePath("low"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        map.setCached("low", true);
        map.setPriority("newest", -1);
        map.setCached("newest", true);
        // The third setCached goes past the limit of two, and the expected victim is "low". Its
        // file existed and was deleted, so success is true, and the two other items stay cached.
        assertEquals(List.of("deleted low true"), events);
        assertFalse(file.exists());
        assertFalse(map.isCached("low"));
        assertTrue(map.isCached("newest") && map.isCached("high"));

        // Of equal priorities the oldest goes; a file that is not there is reported as not deleted.
        AudioCacheMap other = new AudioCacheMap(2, null);
        // This map has a null callback, and it is used only as a source for addAll.
        other.setPriority("added", -1);
        other.setCached("added", true);
        map.addAll(other);
        // After addAll three items are cached again. "newest" and "added" share priority -1, so
        // the older one, "newest", is evicted. It never had a file, so the callback reports false.
        assertEquals(List.of("deleted low true", "deleted newest false"), events);
        assertTrue(map.isCached("added") && map.isCached("high"));
    }

    @Test
    public void addAllReplacesItemsUnderTheSameKeyAndKeepsTheRest() {
        map.setPriority("both", 1);
        map.setPriority("mine", 2);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setPriority("both", 3);
        other.setPriority("theirs", 4);
        // addAll is expected to overwrite "both" with the other map's item (priority 3), keep
        // "mine", and add "theirs".
        map.addAll(other);
        assertEquals(3, map.getItem("both").priority);
        assertEquals(2, map.getItem("mine").priority);
        assertEquals(4, map.getItem("theirs").priority);
    }

    @Test
    public void aSavedMapLoadsBackWholeAndABadFileIsRefused() throws IOException {
        map.setFileName("k", map.createFileName("https://example.org/a b.mp3"));
        map.setPriorityAndStatus("k", 3, CacheItem.CacheStatus.DOWNLOADED);
        map.setCached("k", true);
        // save and load take a file name in the app's private file storage, so the round trip goes
        // through a real file.
        map.save(app, "round.trip");
        CacheItem item = AudioCacheMap.load(app, "round.trip").getItem("k");
        assertEquals(map.getName("k"), item.fileName);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(3, item.priority);
        // The generated name ends with the URL's last segment, with the space turned into an
        // underscore.
        assertTrue(item.fileName.endsWith("_a_b.mp3"));
        // Two URLs with the same last segment but different paths must get different names, so
        // their cached files cannot overwrite each other.
        assertNotEquals(item.fileName, map.createFileName("https://example.org/other/a b.mp3"));

        // These few bytes are not a valid saved map, and load must throw IOException instead of
        // returning a map.
        Files.write(app.getFileStreamPath("bad").toPath(), new byte[]{0, 0, 0, 1, 0});
        assertThrows(IOException.class, () -> AudioCacheMap.load(app, "bad"));
    }
}
