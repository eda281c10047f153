/*
 * Shared fixture for the library screen tests. Each test gets a fresh card directory under
 * /storage written with real file I/O and a MediaActivity started by Robolectric, while the index,
 * history and storage state, which are static and outlive a test, are reset around it. Index and
 * search threads run for real, so start, waitUntil and waitForReload poll their state while
 * draining the main looper. Helpers then drive the screen as a user would (long press, list
 * choice, confirm) and read its status, toasts and rows. Lookups filter results to this test's
 * root because the index covers all of /storage.
 */
package com.norbelia.android.player.app.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.index.SearchResult;
import com.norbelia.android.player.service.cache.CacheRefreshState;
import com.norbelia.android.player.ui.FloatingListDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Lays out a device storage under /storage/library-N and starts the library screen on it. */
public abstract class LibraryTestBase {
    /**
     * A nanoTime suffix makes each test's card unique, so files other tests leave under /storage
     * never share its paths.
     */
    File root;
    File movies;
    File clips;
    MediaActivity activity;
    /**
     * Kept so tests can pause, stop and restart the same screen.
     */
    ActivityController<MediaActivity> controller;

    @Before
    public void setUpStorage() throws IOException {
        // A reload left from the previous test must end before static index and history state is
        // reset.
        waitForReload();
        root = new File("/storage/library-" + System.nanoTime());
        movies = new File(root, "Movies");
        clips = new File(root, "Clips");
        assertTrue(movies.mkdirs() && clips.mkdirs());
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Device.getExternalStorage(); // forgets the card of the last test
        // Mounted only after the reset above, so the screen started later takes this root as the
        // card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The same block figures are registered for the card and for /storage, so size queries on
        // either path get an answer.
        ShadowStatFs.registerStats(root, 100000, 50000, 50000);
        ShadowStatFs.registerStats("/storage", 100000, 50000, 50000);
        // static state of the index and history survives between tests
        HistoryBase.getInstance().init(null);
        HistoryBase.getInstance().getRecords().clear();
        // Saving the cleared records means the screen loads an empty history unless the test adds
        // records.
        HistoryBase.getInstance().save();
        // Resets the interrupted flag so no earlier test's value carries into this test's index
        // run.
        MediaIndexCache.setInterrupted(false);
        // Each test starts with small files hidden; the preferences test turns this off itself.
        IndexStatus.hideSmallFiles = true;
    }

    @After
    public void tearDownStorage() {
        try {
            // a reload still running would publish this test's index into the next one
            waitForReload();
            // Tests that exit or return a pick result have already finished the screen.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        } finally {
            // Runs even when the wait times out, so the card is always reported removed and its
            // files deleted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            Device.getExternalStorage(); // forgets this card
            delete(root);
        }
    }

    static void waitForReload() {
        // Returns once the index state is not 3 and no refresh runs; otherwise it fails after
        // waitUntil's limit.
        waitUntil(() -> MediaIndexCache.getState() != 3 && !CacheRefreshState.isRefreshing());
    }

    /**
     * Depth first: listFiles is null for a plain file, which ends the recursion, and directories
     * are emptied before they are deleted.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * Writes kb * 1024 zero bytes, e.g. 60 gives 61440; only the size matters, for ordering and
     * small-file hiding.
     */
    static File media(File dir, String name, int kb) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[kb * 1024]);
        out.close();
        return f;
    }

    /** Starts the screen and waits until the index is built and the search has listed count files of this card. */
    MediaActivity start(Intent intent, final int count) {
        // setup runs create, start and resume, so the index and search begin here.
        controller = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        activity = controller.get();
        // count must match exactly: a test that expects too many or too few files times out in
        // waitUntil.
        waitUntil(() -> !searching(activity) && mine() == count
                && MediaIndexCache.getState() == 2 && !CacheRefreshState.isRefreshing());
        return activity;
    }

    /** How many listed files lie on this test's card: the index walks all of /storage, where other tests put theirs. */
    int mine() {
        int n = 0;
        for (Object o : activity.matchResults) {
            // A prefix match on the root path counts only this card's files.
            n += ((SearchResult) o).getPath().startsWith(root.getPath()) ? 1 : 0;
        }
        return n;
    }

    MediaActivity start(int count) {
        // A plain VIEW intent keeps the screen out of pick mode.
        return start(new Intent(Intent.ACTION_VIEW), count);
    }

    /** True while a search runs (MediaActivity.searching, cleared by message 603). */
    static boolean searching(MediaActivity a) {
        try {
            // The field is private, so it is read by reflection; a missing field fails the test
            // rather than returning false.
            java.lang.reflect.Field f = MediaActivity.class.getDeclaredField("searching");
            f.setAccessible(true);
            return f.getBoolean(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while the index and search threads work. */
    static void waitUntil(BooleanSupplier done) {
        // At most 400 rounds of 25 ms, about ten seconds. Idling before and after each sleep
        // handles messages that worker threads posted meanwhile, and the final assertion reports
        // index state and count on timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue("timed out: state " + MediaIndexCache.getState() + " count " + MediaIndexCache.getIndexCount(), done.getAsBoolean());
    }

    int position(String name) {
        for (int i = 0; i < activity.matchResults.size(); i++) {
            SearchResult r = (SearchResult) activity.matchResults.get(i);
            // Returns the first row whose text is the name and whose file lies on this card, or -1
            // when there is none.
            if (name.equals(r.getText()) && r.getPath().startsWith(root.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses a row as the list does and returns the file action list (dialog 1). */
    FloatingListDialog longPress(String name) {
        int pos = position(name);
        // Calls the list's listener directly with no view and pos as id, and requires it to report
        // the press as handled.
        assertTrue(activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, pos, pos));
        return (FloatingListDialog) ShadowDialog.getLatestDialog();
    }

    /** Sends a message to the screen's handler as the index, menu and matcher do. */
    void send(int what, int arg1, int arg2, Object obj) {
        // The message is built with the handler as target, and the 500 ms idle lets delayed
        // follow-ups run.
        activity.handler.sendMessage(Message.obtain(activity.handler, what, arg1, arg2, obj));
        idleFor(500);
    }

    static void choose(Dialog dialog, int which) {
        AbsListView list = (AbsListView) dialog.findViewById(R.id.floating_dialog_view);
        // which is the entry's position in the floating dialog's list.
        list.performItemClick(null, which, which);
        idle();
    }

    static void confirm() {
        // Acts on the most recently shown alert dialog, so the dialog in question must be the last
        // one opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    String status() {
        return activity.statusView.getText().toString();
    }

    String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    static final int NAME = R.id.filename;
}
