/*
 * Covers the library screen's navigation: the MENU key's tab menu with its file, tool and help
 * items, the online page's hot links, and pick mode for other apps. menuItem opens the menu with
 * real key events, picks a tab and a grid item, and lets the chosen action run. Results are read
 * from the latest dialog, from started activities and from static IndexStatus and MediaIndexCache
 * values. The preferences step writes shared preferences before delivering the activity result,
 * because the screen applies them on return. The exit step kills the shadow process, which is
 * cleared again so later tests start clean.
 */
package com.norbelia.android.player.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.misc.FaultReportActivity;
import com.norbelia.android.player.app.misc.PrefsActivity;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.index.MediaIndexCache;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest extends LibraryTestBase {

    /** MENU, a tab's title (0 files, 1 tools, 2 help), then one of its items. */
    private void menuItem(int tab, int index) {
        // A MENU down and up on the decor view open the tab menu.
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertTrue(activity.tabMenu.isShowing());
        // Child 0 of the content view holds the tab titles and child 1 the item grid, which the
        // tab click refills.
        ViewGroup menu = (ViewGroup) activity.tabMenu.getContentView();
        ((ViewGroup) menu.getChildAt(0)).getChildAt(tab).performClick();
        GridView grid = (GridView) menu.getChildAt(1);
        grid.performItemClick(null, index, index);
        // Choosing an item closes the menu; the 500 ms idle lets its action open a dialog or start
        // an activity.
        assertFalse(activity.tabMenu.isShowing());
        idleFor(500);
    }

    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The MENU key's tab menu: folder range, sort, preferences applied on return, the tools and help tabs, exit. */
    @Test
    public void tabMenuOpensFoldersSortPreferencesAndExits() throws Exception {
        media(movies, "alpha.mp4", 60);
        // At 10 KB it stays hidden because LibraryTestBase turns on hiding small files, so start
        // waits for one file.
        media(movies, "tiny.mp4", 10); // hidden while "hide small files" is on
        start(1);

        menuItem(0, 0);
        // The range dialog's title starts with the range string and carries more text after it.
        assertTrue(dialogTitle().startsWith(string(R.string.tp_menu_range)));
        menuItem(0, 1);
        assertEquals(string(R.string.tp_menu_sort), dialogTitle());

        MediaIndexCache.setFolderSelected(null, null); // no map: every folder is selected
        menuItem(1, 4);
        String statistics = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message must equal getStatisticsText and begin with format_1 filled with index
        // count, folder count and an empty string.
        assertEquals(MediaIndexCache.getStatisticsText(), statistics);
        String selected = activity.getString(R.string.tp_dialog_statistics_message_format_1, MediaIndexCache.getIndexCount(),
                MediaIndexCache.getMediaFolderMap().size(), "");
        assertTrue(statistics, statistics.startsWith(selected));
        menuItem(1, 1);
        assertEquals(string(R.string.tp_dialog_this_version), dialogTitle());
        menuItem(2, 2);
        assertEquals(FaultReportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menuItem(0, 2);
        // Preferences are started for a result; the screen applies changes only when that result
        // arrives.
        Intent prefs = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PrefsActivity.class.getName(), prefs.getComponent().getClassName());
        int layout = 1 - IndexStatus.displayLayout;
        // Written as the preferences screen would, with the layout stored as a string, before the
        // result is delivered.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(IndexStatus.KEY_DISPLAY_LAYOUT, String.valueOf(layout))
                .putBoolean(IndexStatus.KEY_HIDE_SMALL_FILES, false).commit();
        // On RESULT_OK the new layout applies at once, and turning off small-file hiding makes a
        // new search list tiny.mp4.
        shadowOf(activity).receiveResult(prefs, Activity.RESULT_OK, null);
        assertEquals(layout, IndexStatus.displayLayout);
        waitUntil(() -> !searching(activity) && position("tiny.mp4") >= 0);
        // The row's MatchHolder tag records its layout; the icon layouts mean grid, which belongs
        // to layout 0.
        int rowLayout = ((MatchHolder) activity.listAdapter.getView(0, null, activity.listView).getTag()).layoutId;
        boolean grid = rowLayout == R.layout.tp_listitem_icon_default || rowLayout == R.layout.tp_listitem_icon_selected;
        assertEquals(layout == 0, grid);

        menuItem(0, 3);
        assertTrue(activity.isFinishing());
        // Exit finishes the screen and kills the process; clearing the record keeps later tests
        // from seeing the kill.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }

    private Intent tapHotLink(int position) {
        // Returns null when the tap started nothing, as when no browser is installed.
        activity.hotLinkGrid.performItemClick(null, position, position);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** The online page's tiles open in the companion browser, or offer to get one. */
    @Test
    public void hotLinksOpenInTheCompanionBrowser() throws Exception {
        start(0);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        assertEquals(string(R.string.tp_nav_onlinevideo_title), activity.titleView.getText().toString());
        assertEquals(View.GONE, activity.refreshButton.getVisibility());
        String[] urls = activity.getResources().getStringArray(R.array.tp_hot_link_url_entries);

        // With no browser installed nothing starts and a dialog offers one instead.
        assertNull(tapHotLink(0));
        assertEquals(string(R.string.tp_dialog_browser_title), dialogTitle());

        install("com.tiantianmini.android.browser");
        // Tile 2 opens urls[2] with ACTION_VIEW addressed to the installed browser package.
        Intent open = tapHotLink(2);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.tiantianmini.android.browser", open.getPackage());
        assertEquals(Uri.parse(urls[2]), open.getData());

        install("com.tiantianpad.android.browser");
        // With both packages installed, tile 4 goes to the one installed second.
        assertEquals("com.tiantianpad.android.browser", tapHotLink(4).getPackage());
    }

    /** Started by another app to pick a file, a tap returns the file instead of playing it. */
    @Test
    public void pickModeReturnsTheChosenFile() throws Exception {
        File alpha = media(movies, "alpha.mp4", 60);
        // The manifest must list MediaActivity as a handler of GET_CONTENT for openable video.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE);
        List<ResolveInfo> pickers = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(pick, 0);
        assertEquals(MediaActivity.class.getName(), pickers.get(0).activityInfo.name);
        start(pick, 1);

        int pos = position("alpha.mp4");
        activity.listView.performItemClick(null, pos, pos);
        idleFor(200);
        // A tap returns the file's URI both as data and as the ringtone-picked extra, finishes the
        // screen and starts no player.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.fromFile(alpha), result.getData());
        assertEquals(Uri.fromFile(alpha), result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
