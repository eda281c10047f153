package com.norbelia.android.player.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norbelia.android.player.R;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.IndexStatus;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryListTest extends LibraryTestBase {

    /** Job 2: the storage's media files as a grid and as a list, with details, status and prompts. */
    @Test
    public void listsMediaFilesAsGridAndList() throws Exception {
        File alpha = media(movies, "alpha.mp4", 60);
        media(clips, "beta.avi", 80);
        media(clips, "notes.txt", 80);
        long now = System.currentTimeMillis();
        HistoryBase.getInstance().update(alpha.getAbsolutePath(), now - 3600000L, 30000L, 120000L);
        start(2);
        assertEquals(string(R.string.tp_status_result_format, 2), status());

        int pos = position("alpha.mp4");
        View row = activity.listAdapter.getView(pos, null, activity.listView);
        assertEquals((pos + 1) + ".alpha.mp4", text(row, NAME));
        assertEquals(FileInfoUtil.formatSize(alpha.length()), text(row, R.id.info_filesize));
        assertEquals(FileInfoUtil.formatTotalDuration(120000L), text(row, R.id.info_play_duaration));
        assertEquals(FileInfoUtil.formatPercent(0.25f), text(row, R.id.info_last_exit));

        int before = IndexStatus.displayLayout;
        activity.layoutButton.performClick();
        assertEquals(1 - before, IndexStatus.displayLayout);
        String[] names = activity.getResources().getStringArray(R.array.tp_dialog_layout_entries);
        assertEquals(string(R.string.tp_status_layout, names[1 - before]), status());
        activity.layoutButton.performClick();
        assertEquals(before, IndexStatus.displayLayout);
    }
}
