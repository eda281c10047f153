/*
 * Checks how the library screen lists the card's media files and what it shows when there are
 * none. Row texts are built from file size, retriever metadata and play history, the layout button
 * toggles between two layouts, and prompts and the status line react to an empty index, a failed
 * save, an unmounted and remounted card, and a shutdown. Files come from LibraryTestBase.media,
 * and the screen is started with the count of media files on this card only. Card events are sent
 * as real broadcasts through the activity and then handled by idling the looper.
 */
package com.norbelia.android.player.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.HistoryRecord;
import com.norbelia.android.player.index.IndexStatus;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class LibraryListTest extends LibraryTestBase {

    /** The storage's media files as a grid and as a list, with details, status and prompts. */
    @Test
    public void listsMediaFilesAsGridAndList() throws Exception {
        File alpha = media(movies, "alpha.mp4", 60);
        File beta = media(clips, "beta.avi", 80);
        // notes.txt is not a media file, so start waits for two files, not three.
        media(clips, "notes.txt", 80);
        // what the platform's retriever reads from the file
        ShadowMediaMetadataRetriever.addMetadata(beta.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(beta.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(beta.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        long now = System.currentTimeMillis();
        // Position 30000 of duration 120000 gives the 0.25 checked on the row, and an exit an hour
        // ago lies before now, as the last-exit text needs.
        HistoryBase.getInstance().update(alpha.getAbsolutePath(), now - 3600000L, 30000L, 120000L);
        HistoryBase.getInstance().save();
        start(2);
        // The count covers every match, including files other tests left under /storage, so it is
        // read from matchResults rather than fixed.
        assertEquals(string(R.string.tp_status_result_format, activity.matchResults.size()), status());

        int pos = position("alpha.mp4");
        View row = activity.listAdapter.getView(pos, null, activity.listView);
        // Rows are numbered from one, so position 0 shows as "1.alpha.mp4".
        assertEquals((pos + 1) + ".alpha.mp4", text(row, NAME));
        assertEquals(FileInfoUtil.formatSize(alpha.length()), text(row, R.id.info_filesize));
        // alpha's duration comes from its history record (120000), while beta's below comes from
        // the retriever (90000).
        assertEquals(FileInfoUtil.formatTotalDuration(120000L), text(row, R.id.info_play_duaration));
        assertEquals(FileInfoUtil.formatPercent(0.25f), text(row, R.id.info_last_exit));
        row = activity.listAdapter.getView(position("beta.avi"), null, activity.listView);
        assertEquals("1280x720", text(row, R.id.info_pictuire_size));
        assertEquals(FileInfoUtil.formatTotalDuration(90000L), text(row, R.id.info_play_duaration));

        // displayLayout is 0 or 1, so 1 - before flips it, e.g. 0 becomes 1, and indexes the
        // matching layout name.
        int before = IndexStatus.displayLayout;
        activity.layoutButton.performClick();
        assertEquals(1 - before, IndexStatus.displayLayout);
        String[] names = activity.getResources().getStringArray(R.array.tp_dialog_layout_entries);
        assertEquals(string(R.string.tp_status_layout, names[1 - before]), status());
        activity.layoutButton.performClick();
        assertEquals(before, IndexStatus.displayLayout);
    }

    /** Empty storage: empty-list text and no-file prompt; card removed, then back (SystemReceiver): no-SD prompt, then the list. */
    @Test
    public void promptsForAnEmptyListAndAMissingCard() throws Exception {
        // an index load of an earlier test may still post its startup timeout (112), which sets the prompt
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith(".StartupDelayThread")));
        // No media on this card; the wait above keeps a late timeout from an earlier load from
        // overwriting the prompt checked next.
        start(0);
        TextView empty = (TextView) activity.listView.getEmptyView();
        assertEquals(string(R.string.tp_status_empty_list), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(string(R.string.tp_prompt_no_file_found), activity.promptText.getText().toString());
        // The save-failure text is trimmed and joined to the online-video prompt with a single
        // space.
        send(121, 0, 0, null); // the index could not be saved: a space between the joined strings
        assertEquals(string(R.string.tp_status_serializing_failed).trim() + " " + string(R.string.tp_prompt_click_here_to_online_video),
                activity.promptText.getText().toString());

        // The state is changed before the broadcast so that anything reading it while the
        // broadcast is handled already sees the card unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(root)));
        idle();
        assertEquals(string(R.string.tp_status_nosdcard), status());
        assertEquals(string(R.string.tp_prompt_no_sdcard_found), activity.promptText.getText().toString());

        // Written while the card is out, so the remount must index it anew for the wait below to
        // end.
        media(movies, "alpha.mp4", 60);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
        waitUntil(() -> !searching(activity) && position("alpha.mp4") >= 0);

        // at shutdown the play history is saved
        HistoryBase.getInstance().update("/x.mp4", 1L, 2L, 3L);
        activity.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        HistoryBase.getInstance().getRecords().clear();
        HistoryBase.getInstance().refresh();
        assertEquals(3L, ((HistoryRecord) HistoryBase.getInstance().getRecords().get("/x.mp4")).duration);
    }
}
