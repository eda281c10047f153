/*
 * Tests the media index cache, keyword search with its sort modes, play history and the snapshot
 * cache on a fresh card directory under /storage. The code under test reports progress by posting
 * message codes to a shared main-looper handler. Each message is copied into a list, and waitFor
 * idles the looper until a given code shows up; the assertions then check which codes arrived and
 * in what order. setUp points storage at the new card and hands the handler to MediaIndexCache and
 * FilterRule before any load or search starts.
 */
package com.norbelia.android.player.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.service.cache.CacheRefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The media index, search, play history and snapshot cache, each run through the code as the library screen drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaIndexTest {
    /**
     * Card directory for the current test; it is replaced in every setUp.
     */
    static File sd;
    /**
     * The handler stores Message.obtain copies because the looper recycles each original Message
     * once handleMessage returns.
     */
    static final List<Message> messages = new ArrayList<>();
    static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    /** Lays the card out under /storage (upper case in its name, as a real card may have). */
    @Before
    public void setUp() throws IOException {
        // The nanoTime suffix gives each test an empty card, so neither a saved media.idx nor a
        // .tplayer cache can carry over from an earlier test.
        sd = new File("/storage/IndexCard" + System.nanoTime());
        sd.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Device.getExternalStorage(); // forgets the directory of an earlier test
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        // 100000 blocks with 50000 free and 50000 available, registered for both /storage and the
        // card, so free-space queries get an answer on either path.
        ShadowStatFs.registerStats("/storage", 100000, 50000, 50000);
        ShadowStatFs.registerStats(sd, 100000, 50000, 50000);
        IndexStatus.showHiddenFiles = IndexStatus.scanExcludedDirs = IndexStatus.includeAudio = false;
        IndexStatus.useOtherSdCard = false;
        messages.clear();
        // The handler must be in place before the first load, or the codes the tests wait for
        // would never reach the list.
        MediaIndexCache.init(handler);
        FilterRule.setHandler(handler);
    }

    @After
    public void tearDown() {
        delete(sd);
        // File.delete removes only an empty directory, so /storage itself is left alone while
        // anything else remains in it.
        new File("/storage").delete();
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    static File file(String path, int size, long modified) throws IOException {
        File f = new File(sd, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        f.setLastModified(modified);
        return f;
    }

    static void waitFor(int what) throws InterruptedException {
        // Up to 400 rounds of 50 ms (20 s). Idling the main looper delivers the messages that
        // background work has posted. A timeout fails with the list of codes that did arrive.
        for (int i = 0; i < 400 && !received(what); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("message " + what + " " + codes(), received(what));
    }

    static boolean received(int what) {
        return codes().contains(what);
    }

    static List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (Message m : new ArrayList<>(messages)) {
            codes.add(m.what);
        }
        return codes;
    }

    /** Index entries on this test's card, by name. */
    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < MediaIndexCache.getIndexCount(); i++) {
            String dir = MediaIndexCache.getPath(i);
            if (dir != null && dir.startsWith(sd.getPath())) {
                names.add(MediaIndexCache.getFileName(i));
            }
        }
        Collections.sort(names);
        return names;
    }

    static int indexOf(String name) {
        for (int i = 0; i < MediaIndexCache.getIndexCount(); i++) {
            // Returns -1 when the name is not indexed on this card.
            if (name.equals(MediaIndexCache.getFileName(i)) && MediaIndexCache.getPath(i).startsWith(sd.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Base timestamp in ms. b, c and z are modified at T plus 3000000, 2000000 and 1000000, which
     * makes their date order z, c, b.
     */
    static final long T = 1700000000000L;

    /** Three indexed videos (z.mkv unselected by .skip) and files the scan must leave out. */
    static void layOut() throws IOException, InterruptedException {
        // Sizes 80000, 60000 and 70000 give the size order c, z, b. tiny.mp4, the .nomedia folder,
        // Android/ and the .txt file are all expected to stay out of the index.
        file("Movies/b.avi", 80000, T + 3000000);
        file("Movies/c.mp4", 60000, T + 2000000);
        file("Clips/z.mkv", 70000, T + 1000000);
        // A .skip directory inside Clips keeps z.mkv in the index but not selected.
        new File(sd, "Clips/.skip").mkdirs();
        file("Small/tiny.mp4", 1000, T);
        file("Hidden/d.mp4", 60000, T);
        file("Hidden/.nomedia", 0, T);
        file("Android/x.mp4", 60000, T);
        file("Movies/notes.txt", 60000, T);
        // a cancel before the load must not stop the cache work of this load
        MediaIndexCache.setInterrupted(true);
        // Passing true builds a new index and then runs the cache step. Code 151 marks the end of
        // the whole load.
        MediaIndexCache.startLoad(true);
        waitFor(151);
    }

    @Test
    public void buildsSavesAndLoadsTheIndex() throws Exception {
        layOut();
        // The codes 100, 101 and 121 must not appear on a good load; 100 is the code a missing
        // card produces.
        assertFalse(codes().toString(), received(100) || received(101) || received(121));
        assertTrue(received(110));
        assertTrue(new File(sd, ".tplayer/media.idx").exists());
        assertEquals(List.of("b.avi", "c.mp4", "z.mkv"), names());
        // the cache step made every video's info
        assertTrue(CacheRefreshState.needsRefresh(new File(sd, "Movies/c.mp4").getPath(), System.currentTimeMillis()) == false);
        // a snapshot reaches the rescanned index (key map), width and height in their places
        SnapshotInfo snap = new SnapshotInfo(null, null, null);
        snap.width = 640;
        snap.height = 360;
        // updateSnapshot finds the entry by path, and the width and height then read back through
        // the entry's index.
        assertTrue(MediaIndexCache.updateSnapshot(new File(sd, "Movies/b.avi").getPath(), snap));
        assertEquals(640, MediaIndexCache.getSnapshotWidth(indexOf("b.avi")));
        assertEquals(360, MediaIndexCache.getSnapshotHeight(indexOf("b.avi")));

        messages.clear();
        MediaIndexCache.deserialize();
        ShadowLooper.idleMainLooper();
        // Reading the saved file posts exactly 122 and leaves state 2. The unselected z.mkv shows
        // that selection survives the save and load.
        assertEquals(List.of(122), codes());
        assertEquals(2, MediaIndexCache.getState());
        assertEquals(List.of("b.avi", "c.mp4", "z.mkv"), names());
        assertFalse(MediaIndexCache.isSelected(indexOf("z.mkv")));
        assertTrue(MediaIndexCache.isSelected(indexOf("b.avi")));

        ArrayList folders = MediaIndexCache.getSortedMediaFolderList(MediaIndexCache.getMediaFolderMap());
        assertTrue(folders.contains(new File(sd, "Clips")) && folders.contains(new File(sd, "Movies")));
        String text = MediaIndexCache.getStatisticsText();
        assertTrue(text, text.contains("Selected: ") && text.contains("Total: ") && text.contains("Index built: "));

        // the grid's snapshot: queued, loaded in the background (201), then served
        messages.clear();
        // The first request returns null and queues a background load. Once 201 arrives, the same
        // call returns the loaded snapshot.
        assertEquals(null, MediaIndexCache.getSnapshot(indexOf("b.avi")));
        waitFor(201);
        assertEquals(new File(sd, "Movies/b.avi").getPath(), MediaIndexCache.getSnapshot(indexOf("b.avi")).path);
    }

    /** Names of the matches on this test's card. */
    static List<String> search(ExpressionSettings settings, String keywords) throws InterruptedException {
        messages.clear();
        settings.setKeywords(keywords);
        FilterRule.startSearch(settings.getFilterItems());
        // 602 carries one SearchResult per match and 603 ends the search. Only matches on this
        // card are kept, sorted by their text.
        waitFor(603);
        List<String> found = new ArrayList<>();
        for (Message m : messages) {
            if (m.what == 602 && ((SearchResult) m.obj).getPath().startsWith(sd.getPath())) {
                found.add(((SearchResult) m.obj).getText());
            }
        }
        Collections.sort(found);
        return found;
    }

    @Test
    public void searchesAndSortsInEachMode() throws Exception {
        layOut();
        messages.clear();
        ExpressionSettings settings = new ExpressionSettings();
        // "movies" matches the folder name Movies regardless of case, so both files in that folder
        // are found.
        assertEquals(List.of("b.avi", "c.mp4"), search(settings, "movies"));
        // every word must match
        assertEquals(List.of("c.mp4"), search(settings, "movies mp4"));
        List<SearchResult> results = new ArrayList<>();
        // Empty keywords match all three videos. Their results are collected once and then
        // re-sorted by each comparator.
        search(settings, "");
        for (Message m : messages) {
            if (m.what == 602 && ((SearchResult) m.obj).getPath().startsWith(sd.getPath())) {
                results.add((SearchResult) m.obj);
            }
        }
        // by name, date, extension, size, folder then name
        String[][] ascending = { { "b.avi", "c.mp4", "z.mkv" }, { "z.mkv", "c.mp4", "b.avi" },
                { "b.avi", "z.mkv", "c.mp4" }, { "c.mp4", "z.mkv", "b.avi" }, { "z.mkv", "b.avi", "c.mp4" } };
        for (int mode = 0; mode < 5; mode++) {
            for (boolean reverse : new boolean[] { false, true }) {
                settings.setSortMode(mode);
                settings.setSortReverse(reverse);
                Collections.sort(results, settings.getComparator());
                List<String> expected = new ArrayList<>(List.of(ascending[mode]));
                if (reverse) {
                    Collections.reverse(expected);
                }
                List<String> order = new ArrayList<>();
                for (SearchResult r : results) {
                    order.add(r.getText());
                }
                assertEquals("mode " + mode + " reverse " + reverse, expected, order);
            }
        }
        settings.setSortMode(2);
        settings.setSortReverse(false);
        // A new ExpressionSettings reads the saved mode back, and mode 2 selects the extension
        // comparator.
        settings.saveSettings();
        ExpressionSettings saved = new ExpressionSettings();
        assertEquals(2, saved.getSortMode());
        assertEquals(new ExtensionComparator().getClass(), saved.getComparator().getClass());
    }

    /** Load failures reach the screen as their codes and leave the state failed. */
    @Test
    public void reportsIndexLoadFailures() throws Exception {
        // With no file, the first load posts 123. The 8-byte file written next is rejected with
        // 124, and removing the card gives 100. The state is left at 0.
        MediaIndexCache.deserialize();
        new File(sd, ".tplayer").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(sd, ".tplayer/media.idx"));
        out.write(new byte[] { 0, 0, 0, 2, 0, 0, 0, 0 });
        out.close();
        MediaIndexCache.deserialize();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MediaIndexCache.deserialize();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(123, 124, 100), codes());
        assertEquals(0, MediaIndexCache.getState());
        // a rescan without a card reports it instead of dying
        messages.clear();
        // A rescan without a card posts 100 and still ends with 151.
        MediaIndexCache.startLoad(false);
        waitFor(151);
        assertEquals(List.of(100, 151), codes());
    }

    /** A deleted file marks the media changed: the loaded index turns obsolete until a rescan. */
    @Test
    public void deletedMediaMakesTheIndexObsolete() throws Exception {
        layOut();
        int c = indexOf("c.mp4");
        assertTrue(MediaIndexCache.deleteItem(c));
        // Deleting an item alone does not change the state. Marking the media changed makes
        // checkObsolete move the loaded index to state 1, and only a rescan clears it.
        IndexStatus.setMediaChanged(true);
        MediaIndexCache.checkObsolete();
        assertEquals(1, MediaIndexCache.getState());
        messages.clear();
        MediaIndexCache.startLoad(false);
        waitFor(151);
        assertEquals(List.of("b.avi", "z.mkv"), names());
        // After the rescan, shouldReload(true) is false, since the index already reflects the
        // deletion.
        assertFalse(IndexStatus.shouldReload(true));
    }

    /** The last browser check outlives the process: the start-up load reads it back. */
    @Test
    public void startUpLoadsTheLastBrowserCheck() {
        IndexStatus.setLastBrowserCheck(T);
        // Zeroing the static field imitates a new process, so the value can only come back from
        // stored preferences.
        org.robolectric.util.ReflectionHelpers.setStaticField(IndexStatus.class, "lastBrowserCheck", 0L);
        IndexStatus.loadPrefsFirst();
        assertEquals(T, IndexStatus.getLastBrowserCheck());
    }

    /** No index could load (no card), then a settings change reset the cache: statistics still open. */
    @Test
    public void statisticsWithoutAnIndex() {
        MediaIndex loaded = MediaIndexCache.indexData;
        int state = MediaIndexCache.state;
        // The loaded index and state are saved and restored afterwards, because the cache is
        // static and later tests reuse it.
        MediaIndexCache.indexData = null;
        MediaIndexCache.reset();
        try {
            assertTrue(MediaIndexCache.getStatisticsText().length() > 0);
        } finally {
            MediaIndexCache.indexData = loaded;
            MediaIndexCache.state = state;
        }
    }

    /** A cache miss must not hand out a permit of the cache locks it never took. */
    @Test
    public void cacheMissKeepsTheLocks() {
        SnapshotInfo info = new SnapshotInfo(new File(sd, "none.mp4").getPath(), null, null);
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    // Neither file exists, so each call may throw. The exception is ignored
                    // because only the permits are checked afterwards.
                    SnapshotStore.loadInfo(info);
                } else {
                    SnapshotStore.loadThumbnail(info);
                }
            } catch (Exception expected) {
            }
        }
        // Each lock must be left with exactly one permit after a miss.
        assertEquals(1, com.norbelia.android.player.common.ApiUrls.infoCacheLock.availablePermits());
        assertEquals(1, com.norbelia.android.player.common.ApiUrls.thumbCacheLock.availablePermits());
    }

    @Test
    public void keepsPlayHistory() {
        HistoryBase local = HistoryBase.getLocalHistory();
        HistoryBase online = HistoryBase.getNetworkHistory();
        local.init(handler);
        local.getRecords().clear();
        online.getRecords().clear();
        // The third value is read back as the position and the fourth as the duration. b, which
        // has the larger first value, is expected as the last record.
        local.update("/sd/a.mp4", 1000L, 5000L, 60000L);
        local.update("/sd/b.mp4", 3000L, 7000L, 90000L);
        online.update("youku:abc", 2000L, 100L, 200L);
        local.save();
        // Local history is written with save and read with refresh, network history with commit
        // and reload. Clearing the in-memory records first makes sure the checked values come from
        // the files.
        online.commit();
        assertTrue(local.getFile().exists() && online.getFile().exists());

        local.getRecords().clear();
        online.getRecords().clear();
        local.refresh();
        online.reload();
        assertEquals(2, local.getHistoryMap().size());
        assertEquals(7000L, ((HistoryRecord) local.getRecords().get("/sd/b.mp4")).position);
        assertEquals("/sd/b.mp4", local.getLastRecord().path);
        assertEquals(200L, ((HistoryRecord) online.getRecords().get("youku:abc")).duration);

        // The new path is passed first and the old one second: the record that was b becomes c and
        // stays the last record.
        local.rename("/sd/c.mp4", "/sd/b.mp4");
        local.remove("/sd/a.mp4");
        local.save();
        local.refresh();
        assertEquals(1, local.getRecords().size());
        assertEquals("/sd/c.mp4", local.getLastRecord().path);
        ShadowLooper.idleMainLooper();
        assertTrue(codes().toString(), received(902) && received(904) && received(912));

        // no file: 905; another version: 906; the records in memory stay
        messages.clear();
        local.getFile().delete();
        local.refresh();
        try {
            FileOutputStream out = new FileOutputStream(local.getFile());
            out.write(new byte[] { 0, 0, 0, 2, 0, 0, 0, 0 });
            out.close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        local.refresh();
        ShadowLooper.idleMainLooper();
        // A missing file posts 905 and a rejected file 906, each followed by 912. The record
        // already in memory is kept in both cases.
        assertEquals(List.of(905, 912, 906, 912), codes());
        assertEquals(1, local.getRecords().size());
    }

    @Test
    public void buildsCachesAndShowsSnapshots() throws Exception {
        File video = file("Movies/v.mp4", 60000, T);
        File audio = file("Music/s.mp3", 6000, T);
        File other = file("Docs/readme.txt", 100, T);
        String path = video.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        // The class runs with native graphics, so this bitmap holds real pixels, and the red check
        // on the cached thumbnail means something.
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);

        // The first call builds the info from the retriever and writes both an info file and a
        // thumbnail file, each named after the path's hashCode.
        SnapshotInfo built = CacheRefreshState.getSnapshotInfo(path);
        assertEquals(1280, built.width);
        assertTrue(built.hasFlag(CacheRefreshState.FLAG_ANDROID_PLAYER));
        assertTrue(new File(sd, ".tplayer/.snapshot/info" + path.hashCode()).exists());
        assertTrue(new File(sd, ".tplayer/.thumbnail/thumb" + path.hashCode()).exists());

        // With the retriever's data cleared, the second call can only be served from those files.
        // A duration of 90000 ms comes back as 90000000 (×1000), and the red tested with a
        // tolerance shows the thumbnail kept the frame's colour.
        ShadowMediaMetadataRetriever.reset();
        SnapshotInfo cached = CacheRefreshState.getSnapshotInfo(path);
        assertEquals(720, cached.height);
        assertEquals(90000000L, cached.duration);
        assertNotNull(cached.thumbnail);
        int pixel = cached.thumbnail.getPixel(10, 10);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileInfoUtil.showFileInfoDialog(activity, video);
        String text = String.valueOf(ShadowAlertDialog.getLatestAlertDialog() != null
                ? org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() : null);
        // The video dialog lists the codec and size. The audio and text files show no codec line.
        assertTrue(text, text.contains("v.mp4") && text.contains("Codec: video/mp4") && text.contains("1280x720"));
        FileInfoUtil.showFileInfoDialog(activity, audio);
        text = String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(text, text.contains("s.mp3") && !text.contains("Codec"));
        FileInfoUtil.showFileInfoDialog(activity, other);
        text = String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // relative times need the start-up's FileInfoUtil.init
        assertTrue(text, text.contains("readme.txt") && !text.contains("Codec") && text.contains(" ago"));
    }
}
