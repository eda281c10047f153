/*
 * Exercises the library's tools on three files of known sizes: text search, sorting, refresh and
 * rebuild with their notification, and the thumbnail progress dialog with its hide, cancel and
 * folder buttons. names and waitForList compare this card's files in list order, so sort order is
 * checked across the refresh and rebuild. While a refresh is confirmed the test holds the lock on
 * MediaIndexCache.class, so the reload cannot end before its notification is checked. Message 131
 * is sent by hand to drive the progress dialog.
 */
package com.norbelia.android.player.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.norbelia.android.player.R;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.index.SearchResult;
import com.norbelia.android.player.service.cache.CacheRefreshState;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryToolsTest extends LibraryTestBase {

    /**
     * Joins this card's names in list order with single spaces; the trim drops the last space, and
     * no files give an empty string.
     */
    private String names() {
        StringBuilder sb = new StringBuilder();
        for (Object o : activity.matchResults) {
            if (((SearchResult) o).getPath().startsWith(root.getPath())) {
                sb.append(((SearchResult) o).getText()).append(' ');
            }
        }
        return sb.toString().trim();
    }

    private void waitForList(String names) {
        // Waits for exactly this order of names, not just the same set.
        waitUntil(() -> !searching(activity) && names().equals(names) && MediaIndexCache.getState() == 2);
    }

    /** Search, sort, refresh with its notification, rebuild, thumbnails and folders. */
    @Test
    public void searchSortRefreshStatisticsThumbnailsAndFolders() throws Exception {
        media(movies, "alpha.mp4", 60);
        media(movies, "beta.mp4", 90);
        media(clips, "gamma.avi", 70);
        start(3);

        activity.searchButton.performClick();
        assertEquals(View.VISIBLE, activity.searchEdit.getVisibility());
        // "GAM" finds gamma.avi alone, so the match ignores case.
        activity.searchEdit.setText("GAM");
        waitForList("gamma.avi");
        activity.searchEdit.setText("");
        waitUntil(() -> !searching(activity) && mine() == 3);

        activity.showDialog(3);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Sizes 90, 70 and 60 KB give beta, gamma, alpha in descending order.
        sort.getListView().performItemClick(null, 3, 3); // size
        sort.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // descending
        idle();
        assertEquals("beta.mp4 gamma.avi alpha.mp4", names());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // the reload thread waits for this lock before its thumbnail step and the 151 that ends it
        synchronized (MediaIndexCache.class) {
            activity.refreshButton.performClick();
            confirm();
            assertNotNull(shadowOf(nm).getNotification(R.drawable.tp_stat_notify_sdcard_refresh));
        }
        waitUntil(() -> shadowOf(nm).getNotification(R.drawable.tp_stat_notify_sdcard_refresh) == null);
        // The order of a finished refresh must keep the size sort chosen before it.
        waitForList("beta.mp4 gamma.avi alpha.mp4");
        // the thumbnails were processed under the progress dialog (131 from the index)
        boolean progressShown = false;
        // The progress dialog may already be closed, so every dialog shown so far is searched.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            progressShown |= d instanceof ProgressDialog;
        }
        assertTrue(progressShown);

        synchronized (MediaIndexCache.class) {
            // The same lock holds the rebuild back until its notification is checked.
            send(511, 0, 0, 3); // rebuild
            confirm();
            assertNotNull(shadowOf(nm).getNotification(R.drawable.tp_stat_notify_sdcard_refresh));
        }
        waitUntil(() -> shadowOf(nm).getNotification(R.drawable.tp_stat_notify_sdcard_refresh) == null);
        waitForList("beta.mp4 gamma.avi alpha.mp4");

        // arg1 0 done of arg2 2 gives the status "0/2 - alpha.mp4" and a progress maximum of 2.
        send(131, 0, 2, "alpha.mp4");
        assertEquals("0/2 - alpha.mp4", status());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(2, progress.getMax());
        // Hiding only closes the dialog; the next 131 shows the same dialog object again, so its
        // buttons can be reused.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // hide
        idle();
        assertEquals(string(R.string.tp_notify_thumbnails_prcessing_hide), ShadowToast.getTextOfLatestToast());
        send(131, 0, 2, "alpha.mp4");
        // Refreshing is true only for the cancel click and reset right after, so later waits that
        // require no refresh still pass.
        CacheRefreshState.setRefreshing(true); // as while the thumbnails are made
        progress.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // cancel
        idle();
        CacheRefreshState.setRefreshing(false);
        assertEquals(string(R.string.tp_notify_thumbnails_prcessing_cancel), ShadowToast.getTextOfLatestToast());
        send(131, 0, 2, "alpha.mp4");
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // folders
        idle();
        assertEquals(string(R.string.tp_notify_thumbnails_prcessing_while_choose_folder), ShadowToast.getTextOfLatestToast());
        AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
        int m = 0; // this card's Movies among the folders of /storage
        // The folder labels include a "(2)" file count; the loop scans until it reaches this
        // card's Movies entry.
        while (!folders.getListView().getAdapter().getItem(m).toString().startsWith("/" + root.getName() + "/Movies/ (2)")) {
            m++;
        }
        folders.getListView().performItemClick(null, m, m); // leave Movies out
        confirm();
        // Leaving Movies out puts a .skip directory in it, after which the list holds only
        // gamma.avi.
        assertTrue(new File(movies, ".skip").isDirectory());
        waitForList("gamma.avi");
        // Two of two done closes the progress dialog.
        send(131, 2, 2, "gamma.avi");
        assertFalse(progress.isShowing());
    }
}
