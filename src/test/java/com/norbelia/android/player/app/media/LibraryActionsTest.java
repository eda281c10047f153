/*
 * Drives the library screen's per-file actions under Robolectric. A tap and the first three
 * long-press entries start ConsoleActivity, and the later entries hand the file to the companion
 * browser, show its info, clear its history, rename it or delete it. Each test writes files and
 * history onto the card laid out by LibraryTestBase and starts the screen with the number of files
 * it expects. It then acts through longPress, choose and confirm, and reads results from started
 * intents, dialogs, toasts and HistoryBase. One activity instance is paused and restarted around a
 * real player run, so the steps depend on their order.
 */
package com.norbelia.android.player.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.app.ConsoleTestSupport;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.HistoryRecord;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryActionsTest extends LibraryTestBase {

    /**
     * Advances the main looper 200 ms so the posted start can run, then pops the next started
     * intent and requires it to target ConsoleActivity; callers use it to read the data URI and
     * extras.
     */
    private Intent played() {
        idleFor(200);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A tap plays the file; the long-press actions play, clear history, rename and delete. */
    @Test
    public void tapPlaysAndLongPressActsOnTheFile() throws Exception {
        File alpha = media(movies, "alpha.mp4", 60);
        File beta = media(clips, "beta.avi", 80);
        // Seeds alpha's record with position 5000 of duration 60000, so the row's last-exit text
        // read before playback has a value that the 30 s run must change.
        HistoryBase.getInstance().update(alpha.getAbsolutePath(), 1000L, 5000L, 60000L);
        // Saved before start so the screen's first load already sees the record.
        HistoryBase.getInstance().save();
        start(2);

        int pos = position("alpha.mp4");
        // The list position is passed as both position and id, as a real list click does.
        activity.listView.performItemClick(null, pos, pos);
        Intent play = played();
        assertEquals(Uri.fromFile(alpha), play.getData());

        // the player plays 30 s and quits; back in the library, the row shows where it stopped
        TextView lastExit = (TextView) activity.listView.getChildAt(pos - activity.listView.getFirstVisiblePosition())
                .findViewById(R.id.info_last_exit);
        // Kept so the end of this block can prove that returning from the player changed the row
        // text.
        String before = lastExit.getText().toString();
        // Without media info for this path the shadow MediaPlayer has no 60000 ms source to
        // prepare for the player started below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alpha.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The library goes through pause and stop as when the player covers it, so the restart
        // below follows the same transitions as a real return.
        controller.pause().stop();
        ActivityController<ConsoleActivity> player = Robolectric.buildActivity(ConsoleActivity.class, play).setup();
        ConsoleTestSupport.createSurface(player.get().findViewById(R.id.myvideo));
        // Thirty seconds of looper time let the player advance its position.
        idleFor(30000);
        // The record read below is whatever the player left in HistoryBase by this teardown.
        player.pause().stop().destroy();
        Thread.sleep(5); // the row shows a last exit only when it lies before now
        // Looper time does not move the wall clock, so the sleep above keeps the saved exit
        // strictly before now when the row is rebuilt here.
        controller.restart().start().resume();
        idleFor(100);
        HistoryRecord record = (HistoryRecord) HistoryBase.getInstance().getRecords().get(alpha.getAbsolutePath());
        // Computed from the record the same way the row formats it, so a match proves the row
        // reads the updated history.
        String after = FileInfoUtil.formatPercent((float) record.position / record.duration);
        assertFalse(after.equals(before));
        assertEquals(after, lastExit.getText().toString());

        // entries 0..2: play from the other position, with the jni engine, with the native engine
        int[][] modes = { { 0, 1 }, { 2, 0 }, { 1, 0 } };
        // Entry which expects modes[which] as {using, from}; for example entry 1 expects using 2
        // and from 0.
        for (int which = 0; which < 3; which++) {
            choose(longPress("alpha.mp4"), which);
            Intent intent = played();
            assertEquals(Uri.fromFile(alpha), intent.getData());
            assertEquals(modes[which][0], intent.getIntExtra("using", -1));
            assertEquals(modes[which][1], intent.getIntExtra("from", -1));
        }

        // entry 3 hands the file to the companion browser, entry 4 shows its info
        PackageInfo browser = new PackageInfo();
        // Installing a package with the companion browser's name is what lets entry 3 address its
        // intent to that package.
        browser.packageName = "com.tiantianmini.android.browser";
        shadowOf(activity.getPackageManager()).installPackage(browser);
        choose(longPress("alpha.mp4"), 3);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(browser.packageName, open.getPackage());
        assertEquals(Uri.fromFile(alpha), open.getData());
        choose(longPress("alpha.mp4"), 4);
        assertEquals(string(R.string.tp_dialog_media_info_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The first clear removes the record; the second finds nothing and only toasts.
        choose(longPress("alpha.mp4"), 5);
        assertNull(HistoryBase.getInstance().getRecords().get(alpha.getAbsolutePath()));
        choose(longPress("alpha.mp4"), 5);
        assertEquals(string(R.string.tp_notify_play_history_already_cleared), toast());

        // The rename field is prefilled with the name without its extension, and the typed name
        // keeps ".avi".
        choose(longPress("beta.avi"), 6);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) rename.findViewById(R.id.new_name);
        assertEquals("beta", name.getText().toString());
        name.setText("gamma");
        confirm();
        assertEquals(string(R.string.tp_dialog_rename_success), toast());
        assertFalse(beta.exists());
        File gamma = new File(clips, "gamma.avi");
        assertTrue(gamma.exists());
        // Renaming triggers a new search; the count of 2 shows the file was replaced, not added.
        waitUntil(() -> !searching(activity) && position("gamma.avi") >= 0 && mine() == 2);

        // Entry 7 deletes after confirmation, leaving one file on this card and none named
        // gamma.avi.
        choose(longPress("gamma.avi"), 7);
        confirm();
        assertEquals(string(R.string.tp_dialog_delete_success), toast());
        assertFalse(gamma.exists());
        assertEquals(1, mine());
        assertEquals(-1, position("gamma.avi"));
    }

    /**
     * Opens the rename dialog through MediaActivity.fileRenameDialog rather than the long-press
     * list, types newName and presses the positive button.
     */
    private void rename(File file, String newName) {
        MediaActivity.fileRenameDialog(activity, file);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.new_name)).setText(newName);
        confirm();
    }

    /** Rename checks: blank, unchanged and taken names are refused; a name without a dot renames. */
    @Test
    public void renameChecksTheNewName() throws Exception {
        File alpha = media(movies, "alpha.mp4", 60);
        media(movies, "beta.mp4", 60);
        File readme = media(movies, "README", 1);
        start(2);

        // Spaces alone count as blank, so the name is trimmed before the check.
        rename(alpha, "  ");
        assertEquals(string(R.string.tp_dialog_rename_file_name_cannot_null), toast());
        // "alpha" matches the current name without its extension, so nothing would change.
        rename(alpha, "alpha");
        assertEquals(string(R.string.tp_dialog_rename_file_name_not_changed), toast());
        // beta.mp4 already sits in the same folder, so the rename is refused and alpha remains.
        rename(alpha, "beta");
        assertEquals(string(R.string.tp_dialog_rename_file_name_exists), toast());
        assertTrue(alpha.exists());

        // README has no dot, so the whole name is replaced and no extension is added.
        rename(readme, "LICENSE");
        assertEquals(string(R.string.tp_dialog_rename_success), toast());
        assertTrue(new File(movies, "LICENSE").exists());
        assertFalse(readme.exists());
    }
}
