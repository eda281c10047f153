/*
 * Shows the media files found by the local index as a grid whose rows are bound to one shared
 * result list, and lets the user search, sort, rename, delete, play and limit the folders being
 * scanned. One handler is passed to the history store, the index cache, the filter and the tab
 * menu, and their replies come back to the handle…Message methods grouped by message code. A
 * reload, or a finished index load, leads to doSearch, which clears matchResults and starts
 * FilterRule. FilterRule then sends a start code, one code per match and a finish code, after
 * which the list is sorted. onCreate also schedules delayed update, browser, help and scheduler
 * checks on the same handler, and onDestroy drops any that are still pending.
 */
package com.norbelia.android.player.app.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.app.AppPrefs;
import com.norbelia.android.player.app.BaseActivity;
import com.norbelia.android.player.app.misc.FaultReportActivity;
import com.norbelia.android.player.app.misc.FeedbackActivity;
import com.norbelia.android.player.app.misc.HelpActivity;
import com.norbelia.android.player.app.misc.PrefsActivity;
import com.norbelia.android.player.app.misc.ShareActivity;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.index.ExpressionSettings;
import com.norbelia.android.player.index.FilterRule;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.HistoryRecord;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.index.LocalPlaySettings;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.index.SearchResult;
import com.norbelia.android.player.service.cache.CacheRefreshState;
import com.norbelia.android.player.service.receiver.NetworkReceiver;
import com.norbelia.android.player.service.receiver.SystemReceiver;
import com.norbelia.android.player.task.Scheduler;
import com.norbelia.android.player.ui.FloatingListDialog;
import com.norbelia.android.player.ui.TabMenu;
import com.norbelia.android.player.manager.BrowserLauncher;

import dalvik.system.VMRuntime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Nearly all state sits in package-visible fields because the listener, adapter and handler
 * classes built with this activity read and write them directly. Examples are matchResults,
 * selectedMatch, the folder arrays and searchFilter. A change to a field's meaning must be carried
 * into those classes as well.
 */
public class MediaActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "<MediaActivity>";

    ImageButton refreshButton;
    ImageButton searchButton;
    ImageButton moreButton;
    ImageButton playButton;
    ImageButton layoutButton;
    EditText searchEdit;
    /**
     * Only mode 0 lets settings entries 0 and 1 open the folder-range and sort dialogs. Nothing in
     * this class assigns it any other value.
     */
    int mode = 0;
    GridView listView;
    MatchAdapter listAdapter;
    GridView hotLinkGrid;
    HotLinkAdapter hotLinkAdapter;
    LinearLayout promptPanel;
    TextView promptText;
    TextView statusView;
    TextView titleView;
    boolean searchWasOpen;
    protected TabMenu tabMenu;
    /**
     * Created in onCreate, paused in onPause, resumed in onResume only when it reports a pending
     * resume, and released in onDestroy.
     */
    com.norbelia.android.player.app.LifecycleHelper lifecycleHelper = null;
    /**
     * Refreshed by updateDisplayMetrics. Column counts, column widths, thumbnail size, the tab
     * menu's column count and the index cache size are all derived from these two values.
     */
    protected int screenWidth = 0;
    protected int screenHeight = 0;
    /**
     * Set from selectedMatch when dialog 1 is built. Messages 303 to 306 open this file, and only
     * 303 clears it afterwards.
     */
    protected File selectedFile = null;

    /**
     * True from the moment doSearch starts a search until message 603 reports that it finished.
     * While it is true, tryReloadIndex starts no reload.
     */
    private boolean searching = false;
    boolean flagBusy = false;
    private boolean flagLocked = false;
    /**
     * Read and cleared in handleJsonMessage. When it is set, the next version reply is handed on
     * as manual and the last automatic check time is not stamped.
     */
    boolean manualUpdateCheck = false;
    /**
     * Pick mode: set when another app starts this screen to pick a file (GET_CONTENT or PICK), so
     * a tap returns the file to the caller instead of playing it.
     */
    boolean pickMode = false;

    /**
     * Holds the keywords, filter items, comparator and sort mode used by doSearch, doSort and the
     * sort dialog. onSearchRequested replaces it with a fresh instance.
     */
    ExpressionSettings searchFilter;

    /**
     * Created by dialog 20 and kept so that message 131 can move its progress bar or dismiss it.
     * It stays null until the first showDialog(20).
     */
    private ProgressDialog thumbProgressDialog;
    /**
     * The three receivers are registered in onCreate and unregistered in unregisterReceivers. That
     * method nulls each field, so the call from finish and the later call from onDestroy do not
     * unregister the same receiver twice.
     */
    private SystemReceiver systemReceiver;
    private SystemReceiver secondSystemReceiver;
    private NetworkReceiver networkReceiver;
    /**
     * This handler is passed to HistoryBase, MediaIndexCache, FilterRule, TabMenu and the update
     * check. Every delayed message in this class goes through it, and onDestroy clears it.
     */
    final Handler handler = new MediaActivityHandler(this);

    /**
     * Each entry yields one pager page in initPager and one indicator dot in initPointIndicator,
     * so both lists have the same length and order.
     */
    private int[] layoutIds = new int[] { R.layout.tp_localvideo_layout,
            R.layout.tp_webvideo_layout };
    /**
     * Holds the inflated pages in layoutIds order. An index here is the same as a page index and a
     * dot index in pointViews.
     */
    ArrayList<View> pageViews;
    private LayoutInflater inflater;
    private ViewPager viewPager;
    private ViewGroup pointGroup;
    /**
     * One dot per page. Only the first dot starts with the "on" drawable, matching the pager's
     * first page.
     */
    ArrayList<ImageView> pointViews;

    // Number of grid columns for the given display mode and screen size.
    private static int computeColumns(int displayMode, int screenWidth,
            int screenHeight) {
        // The result is at least 1 in every branch. Mode 0 portrait gives at least 2, landscape at
        // least 3, and mode 1 at least 1, so dividing the screen width by it never divides by
        // zero.
        int value = 1;
        switch (displayMode) {
        case 0:
            if (screenWidth <= screenHeight) {
                if (screenWidth < 480) {
                    value = 2;
                } else {
                    // For a 720x1280 portrait screen: 720*2/480 = 1440/480 = 3 columns. For a
                    // 320-wide portrait screen the branch above gives 2.
                    value = screenWidth * 2 / 480;
                }
            } else {
                if (screenWidth < 800) {
                    value = 3;
                } else {
                    // For a 1280x720 landscape screen: 1280*3/800 = 3840/800 = 4 columns after
                    // integer division. A 600-wide landscape screen gets 3.
                    value = screenWidth * 3 / 800;
                }
            }
            break;
        case 1:
            if (screenWidth >= 640) {
                // A 1280-wide screen gives 1280/640 = 2 columns. Anything narrower than 640 keeps
                // 1 column.
                value = screenWidth / 640;
            }
            break;
        default:
            break;
        }
        return value;
    }

    /**
     * Delegates with the delay widened to long, so it shares the null-handler guard of
     * sendEmptyMessageDelayed.
     */
    private void postDelayedMessage(int what, int delayMillis) {
        sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * Pre-fills the edit box with the name minus its last extension: "movie.mp4" gives "movie". A
     * name with no dot, or one whose only dot is the first character (".nomedia"), falls back to
     * "filename". The rename itself happens in RenameFileClickListener.
     */
    static void fileRenameDialog(MediaActivity activity, File file) {
        String baseName = null;
        Logger.debug(TAG, "fileRenameDialog()...");
        View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.tp_input_new_name, null, false);
        EditText nameEdit = (EditText) view.findViewById(R.id.new_name);
        String name = file.getName();
        int dot = name.lastIndexOf(".");
        String extension = dot >= 0 ? name.substring(dot) : null;
        // The !extension.equals(name) test rejects a dot at index 0. A trailing dot still counts
        // as an extension, so "movie." pre-fills "movie".
        if (extension != null && extension.length() != 0 && !extension.equals(name)) {
            baseName = name.substring(0, dot);
        }
        nameEdit.setText(baseName == null || baseName.length() == 0 ? "filename" : baseName);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(0);
        builder.setTitle(R.string.tp_dialog_file_rename_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.tp_dialog_ok, new RenameFileClickListener(activity, file, nameEdit))
                .setNegativeButton(R.string.tp_dialog_cancel, new ReloadListClickListener(activity)).show();
    }

    /**
     * Redraws the list after a rename attempt or its cancel, or once matchResults is emptied; the
     * rows are rebound from matchResults.
     */
    static void refreshList(MediaActivity activity) {
        if (activity.listAdapter != null) {
            activity.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null message, or a status view not yet found by initListPage, makes this do nothing.
     * Otherwise any pending hide (302) is cancelled before a new one is posted, so only one hide
     * is ever queued. For example, two calls one second apart hide the bar four seconds after the
     * second call.
     */
    private void showStatus(CharSequence message) {
        if (message != null && statusView != null) {
            cancelHideStatus();
            statusView.setText(message);
            // The bar is only made visible when the status-bar preference allows it, but the text
            // is updated either way.
            if (!statusView.isShown() && IndexStatus.showStatusBar) {
                statusView.setVisibility(View.VISIBLE);
            }
            postDelayedMessage(302, 4000);
        }
    }

    /**
     * Static, so isExtraHotLink and getHotLinkUri can run without an instance. It stays null until
     * initHotLinkPage loads the resource array, and before that both methods answer false or null.
     */
    static String[] hotLinkUrls = null;

    /**
     * True for 300 through 399 inclusive, the screen's own messages that handleMainMessage takes.
     */
    public static boolean isMainMessage(int what) {
        return what >= 300 && what <= 399;
    }

    /**
     * Message.obtain takes a message from the platform pool with what and obj set. The result is
     * false when handler is null or when sendMessageDelayed refuses the message.
     */
    private boolean sendObjectDelayed(int what, Object obj, long delayMillis) {
        boolean result = false;
        if (handler != null) {
            result = handler.sendMessageDelayed(
                    Message.obtain(handler, what, obj), delayMillis);
        }
        return result;
    }

    /**
     * Needs the panel, text and grid found by initHotLinkPage, and does nothing before then.
     * Non-empty text shows the panel and binds the hot-link grid and its click listener. Null or
     * empty text unbinds them, hides the panel and makes the layout and play buttons visible
     * again.
     */
    private void showPrompt(CharSequence text) {
        if (promptPanel != null && promptText != null && hotLinkGrid != null) {
            if (text != null && text.length() > 0) {
                promptText.setText(text);
                hotLinkGrid.setAdapter(hotLinkAdapter);
                hotLinkGrid.setOnItemClickListener(new HotLinkClickListener(this));
                if (!promptPanel.isShown()) {
                    promptPanel.setVisibility(View.VISIBLE);
                }
            } else {
                Logger.debug(TAG, "disable PromptNoItem");
                promptText.setText("");
                hotLinkGrid.setAdapter(null);
                hotLinkGrid.setOnItemClickListener(null);
                if (promptPanel.isShown()) {
                    promptPanel.setVisibility(View.GONE);
                }
                if (!listView.isShown()) {
                    layoutButton.setVisibility(View.VISIBLE);
                }
                if (layoutButton != null && !layoutButton.isShown()) {
                    layoutButton.setVisibility(View.VISIBLE);
                }
                if (playButton != null && !playButton.isShown()) {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The last slot of the URL array is the extra link only while AppPrefs.hasExtraHotLink() is
     * true. With 5 URLs, only position 4 qualifies.
     */
    static boolean isExtraHotLink(int position) {
        return hotLinkUrls != null && position == hotLinkUrls.length - 1 && AppPrefs.hasExtraHotLink();
    }

    /**
     * With 5 URLs and the extra link enabled, position 4 takes its address from
     * BrowserLauncher.getHotLinkUrl() rather than from the array. Position 2 parses
     * hotLinkUrls[2]. Position 7, a negative position, or a call before initHotLinkPage returns
     * null.
     */
    static Uri getHotLinkUri(int position) {
        if (hotLinkUrls != null) {
            if (AppPrefs.hasExtraHotLink() && position == hotLinkUrls.length - 1) {
                BrowserLauncher.getInstance();
                return Uri.parse(BrowserLauncher.getHotLinkUrl());
            }
            if (position >= 0 && position < hotLinkUrls.length) {
                return Uri.parse(hotLinkUrls[position]);
            }
        }
        return null;
    }

    /**
     * Uses findViewById, so it must run after setContentView. onCreate calls it last. Pages are
     * inflated with no parent, and the adapter and page listener are handed this activity to reach
     * pageViews and pointViews.
     */
    private void initPager() {
        inflater = getLayoutInflater();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pageViews = new ArrayList<View>();
        for (int i = 0; i < layoutIds.length; i++) {
            View view = inflater.inflate(layoutIds[i], null);
            pageViews.add(view);
        }
        viewPager.setAdapter(new MediaPagerAdapter(this));
        viewPager.setOnPageChangeListener(new PageChangeListener(this));
    }

    /**
     * Does nothing until initListPage has made both the adapter and the grid. The first and last
     * visible positions are read before the column change so that the selection can be put back
     * afterwards.
     */
    private void applyLayout(int displayMode) {
        if (listAdapter != null && listView != null) {
            Logger.verbose(TAG, "setLayout()...");

            int numColumns = computeColumns(displayMode, screenWidth,
                    screenHeight);
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            Logger.debug(TAG, "from " + first + " to " + last + " is visible ");

            switch (displayMode) {
            case 0:
                listAdapter.setStyle(0);
                listView.setNumColumns(numColumns);
                // The column width is the screen width split evenly, for example 720/3 = 240
                // pixels. Only mode 0 sets the stretch mode here, so mode 1 keeps whatever stretch
                // mode the grid already had.
                listView.setColumnWidth(screenWidth / numColumns);
                listView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                listView.setHorizontalSpacing(0);
                listAdapter.notifyDataSetChanged();

                layoutButton
                        .setImageResource(R.drawable.tp_topbar_layout_grid);

                break;
            case 1:
                // Mode 1 gives the adapter style 1 and the list icon on the layout button. A
                // displayMode other than 0 or 1 changes nothing but still runs the selection step
                // below.
                listAdapter.setStyle(1);
                listView.setNumColumns(numColumns);
                listView.setColumnWidth(screenWidth / numColumns);
                listView.setHorizontalSpacing(0);
                listAdapter.notifyDataSetChanged();

                layoutButton
                        .setImageResource(R.drawable.tp_topbar_layout_list);

                break;
            default:
                break;
            }

            // Pick a visible position to keep selected after the column change.
            int position = first;
            // With a valid focusPosition and both visible ends valid, the nearer end wins and ties
            // go to last. With first=10 and last=19, focus 14 gives |4| against |5|, so 10 stays.
            // Focus 15 gives |5| against |4|, so 19 is chosen.
            if (focusPosition >= 0 && focusPosition < listView.getCount()) {
                if (listView.getCount() > 0 && first >= 0
                        && first < listView.getCount() && last >= 0
                        && last < listView.getCount()) {
                    if (Math.abs(focusPosition - first) >= Math.abs(focusPosition - last)) {
                        position = last;
                    }
                } else if (first < 0 || first >= listView.getCount()) {
                    if (last >= 0 && last < listView.getCount()) {
                        position = last;
                    } else {
                        position = focusPosition;
                    }
                }
            } else if (first < 0 || first >= listView.getCount()) {
                if (last >= 0 && last < listView.getCount()) {
                    position = last;
                } else if (listView.getCount() > 0) {
                    position = 0;
                } else {
                    position = -1;
                }
            }

            if (position >= 0 && position < listView.getCount()) {
                Logger.debug(TAG, "setSelection(" + position + ")");
                listView.setSelection(position);
            }
        }
    }

    /**
     * Needs the content view from onCreate. Each dot gets a 10-pixel left margin and a 9-pixel
     * right margin, and is added to the view group and to pointViews in page order.
     */
    private void initPointIndicator() {
        pointGroup = (ViewGroup) findViewById(R.id.point_group);
        pointViews = new ArrayList<ImageView>();
        for (int i = 0; i < layoutIds.length; i++) {
            // 初始化底部小点的图片, 并且放入指定的数组中
            ImageView pointView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 9, 0);
            pointView.setLayoutParams(params);
            if (i == 0) {
                pointView
                        .setBackgroundResource(R.drawable.home_bottom_dian_on);
            } else {
                pointView.setBackgroundResource(R.drawable.home_bottom_dian);
            }
            pointGroup.addView(pointView);
            pointViews.add(pointView);
        }
    }

    /**
     * Types 1 to 4 open the version, refresh, rebuild and statistics dialogs, and any other type
     * shows nothing. Type 2 comes from the refresh button, and types passed in message 511 come
     * from the tab menu.
     */
    private void showMenuDialog(int type) {
        switch (type) {
        case 1:
            new AlertDialog.Builder(MediaActivity.this)
                    .setTitle(R.string.tp_dialog_this_version)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.tp_menu_upgrade,
                            new CheckUpdateClickListener(
                                    MediaActivity.this))
                    .setNegativeButton(R.string.tp_dialog_later_on, null)
                    .setMessage(AppPrefs.getVersionInfo())
                    .show();
            break;
        case 2:
            // While the index cache is in state 3 or 4, or a cache refresh is running, only an OK
            // notice is shown and no refresh listener is attached. Otherwise OK hands the choice
            // to RefreshIndexClickListener.
            if (MediaIndexCache.getState() == 4
                    || MediaIndexCache.getState() == 3
                    || CacheRefreshState.isRefreshing()) {
                new AlertDialog.Builder(MediaActivity.this)
                        .setTitle(R.string.tp_menu_refresh)
                        .setIcon(R.drawable.tp_ic_menu_refresh)
                        .setMessage(
                                R.string.tp_dialog_try_rebuild_or_reload_again_later_message)
                        .setPositiveButton(
                                R.string.tp_dialog_ok,
                                null)
                        .show();
            } else {
                new AlertDialog.Builder(MediaActivity.this)
                        .setTitle(R.string.tp_menu_refresh)
                        .setIcon(R.drawable.tp_ic_menu_refresh)
                        .setMessage(R.string.tp_dialog_index_refresh_message)
                        .setPositiveButton(R.string.tp_dialog_ok,
                                new RefreshIndexClickListener(
                                        MediaActivity.this))
                        .setNegativeButton(R.string.tp_dialog_cancel, null)
                        .show();
            }
            break;
        case 3:
            // Uses the same busy test as type 2. The confirmation here attaches
            // RebuildIndexClickListener.
            if (MediaIndexCache.getState() == 4
                    || MediaIndexCache.getState() == 3
                    || CacheRefreshState.isRefreshing()) {
                new AlertDialog.Builder(MediaActivity.this)
                        .setTitle(R.string.tp_menu_rebuild)
                        .setIcon(R.drawable.tp_ic_menu_reload)
                        .setMessage(
                                R.string.tp_dialog_try_rebuild_or_reload_again_later_message)
                        .setPositiveButton(
                                R.string.tp_dialog_ok,
                                null)
                        .show();
            } else {
                new AlertDialog.Builder(MediaActivity.this)
                        .setTitle(R.string.tp_menu_rebuild)
                        .setIcon(R.drawable.tp_ic_menu_reload)
                        .setMessage(R.string.tp_dialog_cache_rebuild_message)
                        .setPositiveButton(R.string.tp_dialog_ok,
                                new RebuildIndexClickListener(
                                        MediaActivity.this))
                        .setNegativeButton(R.string.tp_dialog_cancel, null)
                        .show();
            }
            break;
        case 4:
            new AlertDialog.Builder(MediaActivity.this)
                    .setTitle(R.string.tp_menu_statistics)
                    .setIcon(android.R.drawable.ic_menu_agenda)
                    .setPositiveButton(R.string.tp_dialog_ok,
                            new EmptyClickListener(MediaActivity.this))
                    .setMessage(MediaIndexCache.getStatisticsText())
                    .show();
            break;
        default:
            break;
        }
    }

    /**
     * Works like showStatus but keeps the current text. It re-shows the bar if the preference
     * allows and restarts the four-second hide. It is used after the status-bar preference changes
     * and when the search box is refreshed.
     */
    private void showStatusTimed() {
        if (statusView != null) {
            cancelHideStatus();
            if (!statusView.isShown() && IndexStatus.showStatusBar) {
                statusView.setVisibility(View.VISIBLE);
            }
            postDelayedMessage(302, 4000);
        }
    }

    /**
     * Works on selectedMatch and does nothing but log a warning when no match is selected. The
     * message names the file as path + "/" + text, and only OK passes the deletion to
     * DeleteFileClickListener.
     */
    static void fileDeleteDialog(MediaActivity activity) {
        Logger.debug(TAG, "fileDeleteDialog()...");
        if (activity.selectedMatch == null) {
            Logger.warn(TAG, "fileDeleteDialog()/mSelectedMatch == null");
        } else {
            new AlertDialog.Builder(activity).setTitle(R.string.tp_dialog_delete_title)
                    .setIcon(R.drawable.tp_ic_menu_delete)
                    .setMessage(activity.getString(R.string.tp_dialog_delete_format,
                            activity.selectedMatch.getPath() + "/"
                                    + activity.selectedMatch.getText()))
                    .setPositiveButton(R.string.tp_dialog_ok, new DeleteFileClickListener(activity))
                    .setNegativeButton(R.string.tp_dialog_cancel, null).show();
        }
    }

    /**
     * Copies the filter's keywords into the edit box, so a fresh ExpressionSettings shows its own
     * starting keywords. It does nothing until onCreate has found the box.
     */
    private void updateSearchUI() {
        if (searchEdit != null) {
            Logger.debug(TAG, "updateSearchUI()...");
            showStatusTimed();
            searchEdit.setText(searchFilter.getKeywords());
        }
    }

    /**
     * Removes a pending 302, so a status hide posted earlier cannot cut short text that was just
     * shown.
     */
    private void cancelHideStatus() {
        if (handler != null && handler.hasMessages(302)) {
            handler.removeMessages(302);
        }
    }

    /**
     * Message 301 is handled one second later by hiding the soft keyboard from whichever view then
     * has focus.
     */
    static void scheduleHideSoftKeyboard(MediaActivity activity) {
        activity.postDelayedMessage(301, 1000);
    }

    /**
     * The notification id is the same drawable id that reloadIndex passes to notify. This does
     * nothing until reloadIndex has looked up the manager.
     */
    private void cancelReloadNotification() {
        if (notificationManager != null) {
            Logger.verbose(TAG, "cancel(2130837612)");
            notificationManager.cancel(R.drawable.tp_stat_notify_sdcard_refresh);
        }
    }

    /** Called when the activity is created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate()...");

        lifecycleHelper = new com.norbelia.android.player.app.LifecycleHelper(this);
        String action = getIntent().getAction();
        // GET_CONTENT and PICK are the two intent actions that set pick mode. Every other action,
        // or no action at all, leaves it false.
        pickMode = Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action);
        // Must run before initTabMenu and computeCacheCount below, since both read screenWidth and
        // screenHeight.
        updateDisplayMetrics();
        ApiUrls.currentActivity = MediaActivity.this;
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.debug(TAG, "init() / add FLAG_KEEP_SCREEN_ON");
        // Every findViewById call that follows depends on this content view being set first.
        setContentView(R.layout.tp_media_activity);

        Logger.debug(TAG, "initViews()...");
        titleView = (TextView) findViewById(R.id.AppTitle);
        titleView.setText(R.string.tp_nav_localvideo_title);

        refreshButton = (ImageButton) findViewById(R.id.ButtonRefeash);
        refreshButton.setOnClickListener(this);

        searchButton = (ImageButton) findViewById(R.id.ButtonSearch);
        searchButton.setOnClickListener(this);

        layoutButton = (ImageButton) findViewById(R.id.ButtonLayout);
        layoutButton.setOnClickListener(this);

        searchEdit = (EditText) findViewById(R.id.EditSearch);
        // Created before updateSearchUI, which reads its keywords.
        searchFilter = new ExpressionSettings();

        final Window win = getWindow();
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Runs before the text watcher is added on the next step, so filling the box here sends no
        // text-change events to SearchTextWatcher.
        updateSearchUI();

        Logger.debug(TAG, "initViews()/mEditSearch.addTextChangedListener...");
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));

        initTabMenu();

        Logger.verbose(TAG, "initPrefs()...");

        // Gives the history store, index cache and filter this screen's handler before
        // HistoryBase.refresh and MediaIndexCache.deserialize run below. Their results, such as
        // 123 or 124 when loading the saved index fails, therefore arrive in handleIndexMessage.
        initData();
        IndexStatus.loadPrefsFirst();
        IndexStatus.loadFirstLaunch();
        IndexStatus.loadDisplayLayout();
        Logger.verbose(TAG, "initPrefs()/displayLayout:" + IndexStatus.displayLayout);

        // The index cache queue length is derived from the screen size measured at the start of
        // onCreate.
        final int customCacheCount = MediaIndexCache.computeCacheCount(
                screenWidth, screenHeight);
        MediaIndexCache.setMaxQueueLength(customCacheCount);

        // On first launch a desktop shortcut is requested and the introduction dialog (101) is
        // shown. The tablet-layout flag is set from Device.getMode() being above 1.
        if (IndexStatus.firstLaunch) {
            BrowserLauncher.getInstance();
            BrowserLauncher.createShortcut(MediaActivity.this);
            Logger.debug(TAG,
                    "init() / TPlayer is first launch, so try to create shortcut on desktop");

            showDialog(101);
            if (Device.isOtherSdPreferred()) {
                IndexStatus.setShortcutCreated();
            }
            if (Device.getMode() > 1) {
                IndexStatus.setTabletLayout(true);
            } else {
                IndexStatus.setTabletLayout(false);
            }
        }

        HistoryBase.getInstance().refresh();
        MediaIndexCache.deserialize();
        // Two separate SystemReceiver instances are used because each needs its own intent filter.
        // All three receivers are released in unregisterReceivers.
        systemReceiver = new SystemReceiver();
        registerReceiver(systemReceiver, SystemReceiver.createIntentFilter());
        secondSystemReceiver = new SystemReceiver();
        registerReceiver(secondSystemReceiver,
                SystemReceiver.createShutdownIntentFilter());
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver,
                NetworkReceiver.createIntentFilter());

        // The update, browser, help-prompt and scheduler steps all run only when a network is
        // active. Message 310 and the heap request below run in every case.
        if (Device.hasActiveNetwork()) {
            if (IndexStatus.wifiOnly && !Device.isWifiNetwork()) {
                Logger.warn(TAG,
                        "tryCheckUpdates() / ignored: No Active WiFi");
            } else {
                Logger.verbose(TAG, "tryCheckUpdates()...");
                long currentMillis = System.currentTimeMillis();
                Logger.warn(
                        TAG,
                        "tryCheckUpdates() / currentMillis = "
                                + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                                .format(new Date(currentMillis)));
                long timeCheckingUpdate = IndexStatus.getLastUpdateCheck();
                // A stored time of 0 means no check has been recorded, so the check is scheduled
                // at once.
                if (0L == timeCheckingUpdate) {
                    Logger.warn(
                            TAG,
                            "tryCheckUpdates() / It is first launch,  it is time to check update now");
                    BrowserLauncher.getInstance();
                    BrowserLauncher.scheduleUpdateCheck(
                            MediaActivity.this, handler);
                } else {
                    // Math.abs keeps the interval positive even if the clock has been set back
                    // past the stored time.
                    long interval = Math
                            .abs(currentMillis - timeCheckingUpdate);
                    Logger.warn(
                            TAG,
                            "tryCheckUpdates() / last check on "
                                    + FileInfoUtil.formatElapsed(interval));
                    // With updateCheckDays = 7 the check repeats once more than 604800000 ms have
                    // passed.
                    if (DateUtils.DAY_IN_MILLIS * IndexStatus.updateCheckDays < interval) {
                        Logger.warn(TAG,
                                "tryCheckUpdates() / it is time to check update again");
                        BrowserLauncher.getInstance();
                        BrowserLauncher.scheduleUpdateCheck(
                                MediaActivity.this, handler);
                    } else {
                        Logger.warn(TAG,
                                "tryCheckUpdates() / dont check update this time");
                    }
                }
            }
            // The 0 is boxed to a non-null Integer, so case 311 computes automatic as false and
            // shows no failure toasts for this check, five seconds after start-up.
            sendObjectDelayed(311, 0, 5000);

            if (IndexStatus.wifiOnly && !Device.isWifiNetwork()) {
                Logger.warn(TAG,
                        "tryCheckBrowser() / ignored: No Active WiFi");
            } else {
                Logger.verbose(TAG, "tryCheckBrowser()...");
                long currentMillis = System.currentTimeMillis();
                Logger.warn(
                        TAG,
                        "tryCheckBrowser() / currentMillis = "
                                + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                                .format(new Date(currentMillis)));
                long timeCheckingBrowser = IndexStatus.getLastBrowserCheck();
                long interval = Math.abs(currentMillis - timeCheckingBrowser);
                Logger.debug(TAG,
                        "tryCheckBrowser() / last check on "
                                + FileInfoUtil.formatElapsed(interval));

                // Message 308 is posted two seconds later, either when no check has ever been
                // stored or when more than 2592000000 ms (30 × 86400000, thirty days) have passed.
                if (0L == timeCheckingBrowser) {
                    Logger.debug(
                            TAG,
                            "tryCheckBrowser() / 0 == lastCheckingBrowser, it is time to check browser now");
                    sendObjectDelayed(308,
                            Long.valueOf(timeCheckingBrowser), 2000L);
                } else if (2592000000L < interval) {
                    Logger.debug(TAG,
                            "tryCheckBrowser() / it is time to check browser again");
                    sendObjectDelayed(308,
                            Long.valueOf(timeCheckingBrowser), 2000L);
                }
            }

            Logger.verbose(TAG, "tryHelpUs()...");
            long currentMillis = System.currentTimeMillis();
            Logger.warn(
                    TAG,
                    "tryHelpUs() / currentMillis = "
                            + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                            .format(new Date(currentMillis)));
            long timeHelpUs = IndexStatus
                    .getLastHelpUs();
            long interval = Math.abs(currentMillis - timeHelpUs);
            // The help prompt (316) waits 1 minute when logging is on and 30 minutes otherwise, so
            // normally 30 × 60 × 1000 = 1800000 ms. Like the browser check, it repeats only after
            // thirty days.
            int delayMinutes = Logger.isLoggable() ? 1
                    : 30;
            Logger.debug(TAG,
                    "tryHelpUs() / lastHelpUs on " + FileInfoUtil.formatElapsed(interval));
            if (0L == timeHelpUs) {
                Logger.debug(
                        TAG,
                        "tryHelpUs() / 0 == lastHelpUs, F_NotifyHelpUs "
                                + delayMinutes + " minutes later");
                sendObjectDelayed(316, Long.valueOf(timeHelpUs),
                        delayMinutes * 60 * 1000);
            } else if (2592000000L < interval) {
                Logger.debug(TAG, "tryHelpUs() / F_NotifyHelpUs "
                        + delayMinutes + " minutes later");
                sendObjectDelayed(316, Long.valueOf(timeHelpUs),
                        delayMinutes * 60 * 1000);
            }

            // Message 315 runs Scheduler.execute after 5 seconds with logging on, or 30 seconds
            // without.
            int delaySeconds = Logger.isLoggable() ? 5 : 30;
            sendEmptyMessageDelayed(315, delaySeconds * 1000);
        }

        // The browser prompt (310) follows after 10 or 60 seconds, and it is posted whether or not
        // a network is active.
        sendEmptyMessageDelayed(310, (Logger.isLoggable() ? 10 : 60) * 1000);

        // Asks the Dalvik runtime for a minimum heap of 10485760 bytes, which is 10 × 1024 × 1024,
        // or 10 MiB.
        VMRuntime.getRuntime().setMinimumHeapSize(10485760L);
        Logger.warn(TAG,
                "onCreate()/setMinimumHeapSize to "
                        + FileInfoUtil.formatSize(10485760L));

        // The pager and its indicator dots are built last, after the content view and the display
        // metrics are in place.
        initPager();
        initPointIndicator();
    }

    /**
     * Returns null unless selectedMatch has both a path and a name. Otherwise it joins them as
     * parent and child, whether or not the file exists.
     */
    protected final File getSelectedFile() {
        File result = null;
        if (selectedMatch != null && selectedMatch.getPath() != null
                && selectedMatch.getText() != null) {
            result = new File(selectedMatch.getPath(), selectedMatch.getText());
        }
        return result;
    }

    /**
     * -1 means no focused item. The selection rules in applyLayout and onConfigurationChanged only
     * use it when it lies inside the grid's item count.
     */
    int focusPosition = -1;
    SearchResult selectedMatch = null;

    /**
     * Takes the codes from 300 to 399, the screen's own delayed tasks. Any code it does not know
     * is logged and otherwise ignored.
     */
    public final void handleMainMessage(Message msg) {
        switch (msg.what) {
        case 301:
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            final View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                // Without a focused view there is no window token, so nothing is hidden.
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            break;
        case 302:
            // Message 302 is the delayed status hide posted by showStatus and showStatusTimed.
            statusView.setVisibility(View.GONE);
            break;
        case 303:
            // Opens the file only if it still exists, then clears it so that a repeated 303 cannot
            // open it again.
            if (selectedFile != null && selectedFile.exists()) {
                App.openFile(this, selectedFile);
                selectedFile = null;
            }
            break;
        case 304:
            // Messages 304 to 306 pass the argument pairs (0,1), (2,0) and (1,0) to
            // App.openFileMode. Unlike 303, they neither test that the file exists nor clear it.
            App.openFileMode(this, selectedFile, 0, 1);
            break;
        case 305:
            App.openFileMode(this, selectedFile, 2, 0);
            break;
        case 306:
            App.openFileMode(this, selectedFile, 1, 0);
            break;
        case 307:
            // The pending flag is cleared first. The rest runs only when no cache refresh is
            // active: the cache is reset, given the folder choices held in folderFiles and
            // folderEnabled, reloaded without a rebuild, and searched.
            MediaIndexCache.setRefreshPending(false);
            if (!CacheRefreshState.isRefreshing()) {
                MediaIndexCache.reset();
                MediaIndexCache.setFolderSelected(folderFiles, folderEnabled);
                reloadIndex(false);
                doSearch();
            }
            break;
        case 308:
            long lastBrowserCheck = 0;
            if (msg.obj != null) {
                lastBrowserCheck = ((Long) msg.obj).longValue();
            }
            BrowserLauncher.getInstance().checkBrowser(MediaActivity.this);
            break;
        case 310:
            BrowserLauncher.getInstance()
                    .showBrowserPrompt(MediaActivity.this);
            break;
        case 311:
            // Failure toasts are shown only when the message carries no object. The start-up check
            // in onCreate passes a boxed 0, so it stays silent.
            boolean automatic = msg.obj == null;

            final boolean networkEnabled = Device.hasActiveNetwork();
            if (!networkEnabled) {
                if (automatic) {
                    Toast.makeText(
                            getApplicationContext(),
                            R.string.tp_notify_update_check_failed_no_active_network,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                final boolean storageMounted = Device
                        .isExternalStorageMounted();
                if (!storageMounted) {
                    if (automatic) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.tp_notify_update_check_failed_no_sd_card,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    BrowserLauncher.getInstance().checkUpdate(MediaActivity.this);
                }
            }
            break;
        case 315:
            Scheduler.getInstance().execute();
            break;
        case 316:
            long lastHelpUs = 0;
            if (msg.obj != null) {
                lastHelpUs = ((Long) msg.obj).longValue();
            }
            // The dialog is shown only while the activity is not finishing, so a late message
            // cannot open it on a closing screen. Share, feedback and later each get their own
            // listener.
            if (this != null && !isFinishing()) {
                Logger.verbose(TAG, "doHelpUs()...");

                final String message = getString(R.string.tp_dialog_help_us);

                ShareClickListener shareListener = new ShareClickListener(
                        this, this);
                FeedbackClickListener feedbackListener = new FeedbackClickListener(
                        this, this);
                RemindLaterClickListener listener = new RemindLaterClickListener(
                        this);
                new AlertDialog.Builder(this).setTitle(R.string.tp_pref_helpus_title)
                        .setIcon(android.R.drawable.ic_dialog_email)
                        .setMessage(message)
                        .setPositiveButton(R.string.tp_menu_share, shareListener)
                        .setNeutralButton(R.string.tp_menu_feedback, feedbackListener)
                        .setNegativeButton(R.string.tp_dialog_later_on, listener)
                        .show();
            } else {
                Logger.warn(TAG,
                        "doHelpUs() / failed: null param or isFinishing()");
            }
            break;
        default:
            Logger.warn(TAG, "unknown message: " + msg.what);
        }
    }

    /**
     * The adapter reads the same matchResults object that doSearch, reloadIndex and
     * handleMatchMessage clear and fill in place, so a notifyDataSetChanged is enough to show
     * changes. One ItemEventListener handles click, selection and long click.
     */
    public final void initListPage(View view) {
        Logger.debug(TAG, "initPageLast() / initPageLast");
        listView = (GridView) view.findViewById(R.id.ListEntries);

        listAdapter = new MatchAdapter(getLayoutInflater(), matchResults);
        listView.setAdapter(listAdapter);

        ItemEventListener listener = new ItemEventListener(this);
        listView.setOnItemClickListener(listener);
        listView.setOnItemSelectedListener(listener);
        listView.setOnItemLongClickListener(listener);

        statusView = (TextView) view.findViewById(R.id.TextStatus);
        // The empty-state text is added to the grid's parent because GridView.setEmptyView only
        // toggles visibility. The grid shows it whenever the adapter has no items.
        TextView emptyView = new TextView(this);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        emptyView.setText(getString(R.string.tp_status_empty_list));
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
    }

    /**
     * Looked up lazily on the first reloadIndex. Until then, cancelReloadNotification does
     * nothing.
     */
    private NotificationManager notificationManager = null;
    /**
     * Filled by showFolderRangeDialog in the same order as folderLabels and folderEnabled, and
     * later read by message 307 to apply the folder choice.
     */
    ArrayList<File> folderFiles;
    private Map folderMap;
    String[] folderLabels = null;
    boolean[] folderEnabled = null;
    /**
     * A copy of folderEnabled taken before the dialog is shown, so the listeners handed this
     * activity can still see the choices as they stood before the user changed them.
     */
    boolean[] folderEnabledBackup = null;
    /**
     * An untyped list of SearchResult that backs the grid. Each search refills it item by item,
     * and doSort reorders it in place.
     */
    List matchResults = new ArrayList();

    /**
     * Without mounted storage it only toasts and logs, leaving the current results in place.
     * Otherwise it clears the results, shows the start status and posts the reload notification.
     * It calls FilterRule.stop before MediaIndexCache.startLoad, which receives the rebuild flag
     * as given.
     */
    final void reloadIndex(boolean rebuild) {
        Logger.debug(TAG, "reloadIndex()...rebuild=" + rebuild);
        final boolean storageMounted = Device.isExternalStorageMounted();
        if (!storageMounted) {
            final String message = getString(R.string.tp_status_reload_failed) + " - "
                    + getString(R.string.tp_err_sdcard_unavailable);
            Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT)
                    .show();
            Logger.warn(TAG, "reloadIndex()/failed: " + message);
        } else {
            if (matchResults != null) {
                matchResults.clear();
                refreshList(this);
            }
            showStatus(this.getString(R.string.tp_status_reload_start));
            if (notificationManager == null) {
                notificationManager = (NotificationManager) this
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The notification reuses the drawable id as both its id and the PendingIntent request
            // code, and cancelReloadNotification cancels by the same id. Tapping it reopens this
            // activity, with FLAG_UPDATE_CURRENT refreshing any earlier intent under that code.
            Notification notification = new Notification(
                    R.drawable.tp_stat_notify_sdcard_refresh, "",
                    System.currentTimeMillis());
            Intent intent = new Intent(this, MediaActivity.class);
            notification.contentIntent = PendingIntent.getActivity(
                    this,
                    R.drawable.tp_stat_notify_sdcard_refresh,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this,
                    R.drawable.tp_stat_notify_sdcard_refresh,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification
                    .setLatestEventInfo(this,
                            this.getString(R.string.tp_app_name),
                            this.getString(R.string.tp_notification_reload_message),
                            contentIntent);
            Logger.verbose(TAG, "notify(2130837612)");
            notificationManager
                    .notify(R.drawable.tp_stat_notify_sdcard_refresh,
                            notification);
            FilterRule.stop();
            MediaIndexCache.startLoad(rebuild);
        }
    }

    /**
     * Returns false when handler is null or when the queue refuses the message. Callers in this
     * class ignore the result.
     */
    protected final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        boolean sent = false;
        if (handler != null) {
            sent = handler.sendEmptyMessageDelayed(what, delayMillis);
        }
        return sent;
    }

    /**
     * Searches only while the index cache is in state 1 or 2, and does nothing in any other state.
     * Index messages 110, 122 and 151 call it again once loading moves on. Results arrive through
     * FilterRule as 601, one 602 per match and 603.
     */
    protected final void doSearch() {
        if (matchResults != null && searchFilter != null) {
            Logger.debug(TAG, "doSearch()...");

            if (MediaIndexCache.getState() == 2
                    || MediaIndexCache.getState() == 1) {
                searching = true;
                MediaIndexCache.interrupt();
                matchResults.clear();
                refreshList(this);
                FilterRule.startSearch(searchFilter.getFilterItems());
            }
        }
    }

    /**
     * msg.obj must be an Integer, since every branch unboxes it. Code 510 covers settings entries,
     * 511 passes its number to showMenuDialog, and 512 covers help and contact entries.
     */
    public final void handleSettingsMessage(Message msg) {
        Intent intent;
        int pid;
        switch (msg.what) {
        case 510:
            if (((Integer) msg.obj).intValue() == 0) {
                if (mode == 0) {
                    MediaActivity.this.showFolderRangeDialog();
                }
            } else if (((Integer) msg.obj).intValue() == 1) {
                if (mode == 0) {
                    showDialog(3);
                }
            } else if (((Integer) msg.obj).intValue() == 2) {
                // Request code 1 is the only one that onActivityResult acts on, where it reloads
                // and applies the changed preferences.
                intent = new Intent(MediaActivity.this, PrefsActivity.class);
                MediaActivity.this.startActivityForResult(intent, 1);
            } else if (((Integer) msg.obj).intValue() == 3) {
                // History is saved before killProcess, because the process ends here without any
                // further lifecycle callbacks that could save it.
                HistoryBase.getInstance().save();
                MediaActivity.this.finish();
                pid = android.os.Process.myPid();
                Logger.info(TAG, "killProcess(" + pid + ")");
                android.os.Process.killProcess(pid);
            }
            break;
        case 511:
            showMenuDialog(((Integer) msg.obj).intValue());
            break;
        case 512:
            if (((Integer) msg.obj).intValue() == 0) {
                intent = new Intent().setClass(this, HelpActivity.class);
                this.startActivityForResult(intent, 2);
            } else if (((Integer) msg.obj).intValue() == 1) {
                // The dialog is shown only when compatibility info is returned. It joins the app
                // summary and that text with a blank line between them.
                StringBuffer textAndroid = Device.collectCompatibilityInfo();
                if (textAndroid != null) {
                    new AlertDialog.Builder(MediaActivity.this)
                            .setTitle(R.string.tp_menu_android)
                            .setIcon(R.drawable.tp_ic_menu_android)
                            .setPositiveButton(R.string.tp_dialog_ok, null)
                            .setMessage(
                                    AppPrefs.getAppSummary()
                                            + "\n\n" + textAndroid.toString())
                            .show();
                }
            } else if (((Integer) msg.obj).intValue() == 2) {
                // Fault report, feedback and share each open their screen only with an active
                // network, and otherwise show the same no-network toast.
                if (Device.hasActiveNetwork()) {
                    intent = new Intent(MediaActivity.this, FaultReportActivity.class);
                    MediaActivity.this.startActivity(intent);
                } else {
                    Logger.warn(
                            TAG,
                            "getFaultReportDetail()..."
                                    + Device
                                    .buildSupportMessage(""));
                    Toast.makeText(getApplicationContext(), R.string.tp_err_no_active_network,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (((Integer) msg.obj).intValue() == 3) {
                if (Device.hasActiveNetwork()) {
                    intent = new Intent(MediaActivity.this, FeedbackActivity.class);
                    MediaActivity.this.startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.tp_err_no_active_network,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (((Integer) msg.obj).intValue() == 4) {
                if (Device.hasActiveNetwork()) {
                    intent = new Intent(MediaActivity.this, ShareActivity.class);
                    MediaActivity.this.startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.tp_err_no_active_network,
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
        default:
            Logger.warn(TAG, "unknown message: " + msg.what);
        }
    }

    /**
     * Besides binding the hot-link views, it applies the saved display layout. Any stored value
     * other than 1 is rewritten as 0 and saved. If initListPage has not run yet, applyLayout does
     * nothing but the layout value is still stored.
     */
    public final void initHotLinkPage(View view) {
        Logger.debug(TAG, "initHotLinkPage() / initHotLinkPage");
        promptPanel = (LinearLayout) view
                .findViewById(R.id.PromptNoItemPanel);
        promptText = (TextView) view.findViewById(R.id.PromptNoItem);
        promptText.setTextColor(Color.DKGRAY);
        hotLinkUrls = getResources().getStringArray(
                R.array.tp_hot_link_url_entries);
        hotLinkGrid = (GridView) view
                .findViewById(R.id.HotLinkEntries);

        hotLinkAdapter = new HotLinkAdapter(this, this,
                getLayoutInflater());
        updateDisplayMetrics();
        if (IndexStatus.displayLayout == 1) {
            applyLayout(1);
            IndexStatus.setDisplayLayout(1);
            IndexStatus.displayLayout = 1;
        } else {
            applyLayout(0);
            IndexStatus.setDisplayLayout(0);
            IndexStatus.displayLayout = 0;
        }
    }

    /**
     * Sorts matchResults in place with the filter's comparator and redraws. An empty list or a
     * null comparator leaves the order unchanged. It runs after every finished search (603).
     */
    protected final void doSort() {
        if (matchResults != null && searchFilter != null
                && listAdapter != null) {
            Logger.debug(TAG, "doSort()...");
            Comparator comparator = searchFilter.getComparator();
            if (comparator != null && matchResults != null
                    && matchResults.size() > 0) {
                Collections.sort(matchResults, comparator);
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public final void handleMatchMessage(Message msg) {
        String message;
        switch (msg.what) {
        case 601:
            // Code 601 marks a new search run, so rows from the previous run are dropped before
            // any new match arrives.
            matchResults.clear();
            refreshList(this);

            message = getResources().getString(R.string.tp_status_match_start);
            showStatus(message);
            break;
        case 602:
            SearchResult item = (SearchResult) msg.obj;
            // Matches whose index is not in a selected folder are dropped. The grid is redrawn
            // after every accepted match, so rows appear one by one.
            if (item != null
                    && MediaIndexCache.isSelected(item.getIndex())) {
                matchResults.add(item);
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            break;
        case 603:
            // For example, 12 matches fill the result format with 12. The prompt is chosen in
            // order: no storage, empty index, no selected folder, or else the online-video hint.
            message = getString(R.string.tp_status_result_format, Integer
                    .valueOf(matchResults.size()));
            Logger.info(TAG, "MATCHER_FINISHED / " + message);
            showStatus(message);
            if (!Device.isExternalStorageMounted()) {
                showPrompt(getString(R.string.tp_prompt_no_sdcard_found));
            } else if (MediaIndexCache.getIndexCount() == 0) {
                showPrompt(getString(R.string.tp_prompt_no_file_found));
            } else if (MediaIndexCache.getSelectedCount() == 0) {
                showPrompt(getString(R.string.tp_prompt_no_folder_selected));
            } else {
                showPrompt(getString(R.string.tp_prompt_click_here_to_online_video));
            }
            // Clearing the flag here allows tryReloadIndex to reload again, and the redraw and
            // sort finish the run.
            searching = false;
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            doSort();
            break;
        case 604:
            message = getString(R.string.tp_status_match_nodata);
            showStatus(message);
            break;
        default:
            Logger.warn(TAG, "unknown message: " + msg.what);
        }
    }

    /**
     * 201 redraws only while thumbnails are enabled, and 202 redraws in every case. Other codes
     * are ignored without a log, unlike the other handlers.
     */
    public final void handleAdapterMessage(Message msg) {
        switch (msg.what) {
        case 201:
            if (IndexStatus.thumbnailsEnabled && listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            break;
        case 202:
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Takes the index cache's status codes. Failures show both a status line and the prompt panel
     * with the online-video hint added.
     */
    public final void handleIndexMessage(Message msg) {
        String message;
        switch (msg.what) {
        case 100:
            message = getString(R.string.tp_status_nosdcard);
            Logger.warn(TAG, message);
            showStatus(message);
            showPrompt(getString(R.string.tp_prompt_no_sdcard_found));
            break;
        case 101:
            message = getString(R.string.tp_status_no_enough_space);
            Logger.warn(TAG, message);
            showStatus(message);
            showPrompt(getString(R.string.tp_prompt_no_enough_space));
            break;
        case 110:
            doSearch();
            break;
        case 111:
            message = getString(R.string.tp_status_reload_failed);
            Logger.warn(TAG, message);
            showPrompt(message + getString(R.string.tp_prompt_click_here_to_online_video));
            showStatus(message);
            break;
        case 112:
            showPrompt(getString(R.string.tp_prompt_click_here_to_online_video));
            break;
        case 121:
            message = getString(R.string.tp_status_serializing_failed);
            Logger.warn(TAG, message);
            showPrompt(message + getString(R.string.tp_prompt_click_here_to_online_video));
            showStatus(message);
            break;
        case 122:
            // For example, an index built 2 minutes ago with 40 selected files gives a status with
            // the elapsed time and 40. tryReloadIndex then reloads only if the cache is in state 0
            // or 1, and doSearch searches only in state 1 or 2.
            message = getString(
                    R.string.tp_status_reload_result_format,
                    FileInfoUtil.formatElapsed(System
                            .currentTimeMillis()
                            - MediaIndexCache.getIndexTime()),
                    Integer.valueOf(MediaIndexCache.getSelectedCount()));
            Logger.info(TAG, message);
            showStatus(message);
            tryReloadIndex();
            doSearch();
            break;
        case 123:
            message = getString(R.string.tp_status_deserializing_failed);
            Logger.warn(TAG, message);
            showPrompt(message + getString(R.string.tp_prompt_click_here_to_online_video));
            showStatus(message);
            // After a failed load on first launch the index is rebuilt from scratch. Later
            // launches only try a normal reload, and only when auto-reload is on.
            if (IndexStatus.firstLaunch) {
                reloadIndex(true);
            } else if (IndexStatus.autoReload) {
                tryReloadIndex();
            }
            break;
        case 124:
            message = getString(R.string.tp_status_deserializing_different_version);
            Logger.warn(TAG, message);
            showPrompt(message + getString(R.string.tp_prompt_click_here_to_online_video));
            showStatus(message);
            tryReloadIndex();
            break;
        case 131:
            // arg1 is the done count, arg2 the total and obj the current item. For example, 3 of
            // 10 shows "3/10 - name".
            message = msg.arg1 + "/" + msg.arg2 + " - " + msg.obj;
            showStatus(message);

            // With a total above 0, a count of 0 opens dialog 20 and sets its max, a count below
            // the total moves the bar, and a count that reaches or passes the total dismisses it.
            // A total of 0 or less only updates the status.
            if (msg.arg2 > 0) {
                if (msg.arg1 == 0) {
                    showDialog(20);
                    if (thumbProgressDialog != null) {
                        thumbProgressDialog.setMax(msg.arg2);
                        thumbProgressDialog.setProgress(msg.arg1);
                    }
                } else if (msg.arg1 < msg.arg2) {
                    if (thumbProgressDialog != null) {
                        thumbProgressDialog.setProgress(msg.arg1);
                    }
                } else {
                    if (thumbProgressDialog != null) {
                        thumbProgressDialog.dismiss();
                    }
                }
            }
            break;
        // Codes 132 and 142 are accepted and deliberately do nothing, so they are not logged as
        // unknown.
        case 132:
        case 142:
            break;
        case 133:
            message = getString(R.string.tp_status_update_snapshot_failed);
            Logger.warn(TAG, message);
            showStatus(message);
            reloadIndex(false);
            break;
        case 141:
            // String concatenation turns a null obj into the text "null" rather than skipping the
            // status.
            showStatus("" + msg.obj);
            break;
        case 144:
            Logger.info(TAG, "MESSAGE_OBSOLETE_CACHE_CLEANED / info files: "
                    + msg.arg1 + ", thumb files: " + msg.arg2);
            break;
        case 151:
            // The end of a refresh clears the pending flag, removes the reload notification and
            // re-runs the search against the refreshed index.
            if (MediaIndexCache.isRefreshPending()) {
                MediaIndexCache.setRefreshPending(false);
            }
            cancelReloadNotification();
            doSearch();
            break;
        default:
            Logger.warn(TAG, "unknown message: " + msg.what);
        }
    }

    /**
     * Only 902 and 912 redraw the grid. The other codes only log their string, and 913 is taken
     * silently.
     */
    public final void handleHistoryMessage(Message msg) {
        switch (msg.what) {
        case 902:
            Logger.info(
                    TAG,
                    this.getString(R.string.tp_status_history_serializing_success));
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            break;
        case 903:
            Logger.info(
                    TAG,
                    this.getString(R.string.tp_status_history_serializing_failed));
            break;
        case 904:
            Logger.info(
                    TAG,
                    this.getString(R.string.tp_status_history_deserializing_success));
            break;
        case 905:
            Logger.info(
                    TAG,
                    this.getString(R.string.tp_status_history_deserializing_failed));
            break;
        case 906:
            Logger.info(
                    TAG,
                    this.getString(R.string.tp_status_history_deserializing_different_version));
            break;
        case 912:
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            break;
        case 913:
            break;
        default:
            Logger.warn(TAG, "unknown message: " + msg.what);
        }
    }

    @Override
    public void finish() {
        Logger.verbose(TAG, "finish()...");
        unregisterReceivers();
        cancelReloadNotification();
        super.finish();
    }

    /**
     * Only arg1 100 is a version reply. A null reply clears the manual flag and stops there.
     */
    protected final void handleJsonMessage(Message msg) {
        boolean manual = false;
        if (100 == msg.arg1) {
            Logger.warn(TAG, "recv FOR_JSON: PLAYER_VERSION, arg1=" + msg.arg1);
            JSONObject json = (JSONObject) msg.obj;
            if (json == null) {
                Logger.warn(TAG, "recv json: null");
                manualUpdateCheck = false;
            } else {
                Logger.warn(TAG, "recv json: " + json.toString());
                // A manual check consumes the flag and does not stamp the last-check time, so the
                // automatic schedule in onCreate is unaffected. An automatic reply stamps the
                // current time.
                if (manualUpdateCheck) {
                    manualUpdateCheck = false;
                    manual = true;
                } else {
                    IndexStatus.setLastUpdateCheck(System.currentTimeMillis());
                }
                IndexStatus.saveUpdateState();
                BrowserLauncher.getInstance().handleUpdateJson(this, json, manual);
            }
        } else {
            Logger.warn(TAG, "recv FOR_JSON: Unknown, arg1=" + msg.arg1);
            // A reply of any other kind still clears a pending manual flag, so it cannot carry
            // over to a later reply.
            if (manualUpdateCheck) {
                manualUpdateCheck = false;
            }
        }
    }

    /**
     * An empty or missing folder map shows an information dialog only. A non-empty map whose
     * sorted list comes back empty shows nothing.
     */
    final void showFolderRangeDialog() {
        folderMap = MediaIndexCache.getMediaFolderMap();
        if (folderMap == null || folderMap.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tp_menu_range);
            builder.setIcon(R.drawable.tp_ic_menu_folder);
            builder.setMessage(R.string.tp_dialog_folder_empty);
            builder.setNegativeButton(R.string.tp_dialog_cancel, null);
            builder.show();
        } else {
            folderFiles = MediaIndexCache.getSortedMediaFolderList(folderMap);
            if (folderFiles != null && folderFiles.size() > 0) {
                folderLabels = new String[folderFiles.size()];
                folderEnabled = new boolean[folderFiles.size()];
                int i = 0;
                File skipFile = null;
                for (Iterator iterator = folderFiles.iterator(); iterator
                        .hasNext(); i++) {
                    File folderFile = (File) iterator.next();
                    // A label reads as the relative path, then "/ (", the map's value for that
                    // absolute path, and ")".
                    folderLabels[i] = FileInfoUtil.getRelativePath(folderFile.getAbsolutePath())
                            + "/ (" + folderMap.get(folderFile.getAbsolutePath()) + ")";
                    // a ".skip" sub-folder marks the folder as excluded
                    skipFile = new File(folderFile.getAbsolutePath()
                            + "/.skip");
                    // A folder holding a ".skip" subfolder starts unchecked. A plain file named
                    // ".skip" does not count.
                    if (skipFile.exists() && skipFile.isDirectory()) {
                        folderEnabled[i] = false;
                    } else {
                        folderEnabled[i] = true;
                    }
                }
                // Copied element by element before the dialog opens, because the dialog's choice
                // listener gets this activity and folderEnabled may change while the dialog is
                // open.
                folderEnabledBackup = new boolean[folderEnabled.length];
                for (int j = 0; j < folderEnabled.length; j++) {
                    folderEnabledBackup[j] = folderEnabled[j];
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.tp_ic_menu_folder)
                        .setTitle(
                                getString(R.string.tp_menu_range)
                                        + " - " + Device.getRootStorage().getPath())
                        .setMultiChoiceItems(folderLabels, folderEnabled,
                                new MultiChoiceListener(this))
                        .setPositiveButton(R.string.tp_dialog_ok,
                                new ApplyFolderSkipClickListener(this))
                        .setNegativeButton(R.string.tp_dialog_cancel, new EmptyClickListener(this));
                builder.show();
            }
        }
    }

    /**
     * Hands this screen's handler to the three components whose messages it handles. It runs again
     * after preferences return, so they report here once more.
     */
    private void initData() {
        Logger.verbose(TAG, "initData()...");
        HistoryBase.getInstance().init(handler);
        Logger.info(TAG, "initData()/History init OK");
        MediaIndexCache.init(handler);
        Logger.info(TAG, "initData()/Index init OK");
        FilterRule.setHandler(handler);
        Logger.info(TAG, "initData()/Matcher init OK");
    }

    /**
     * Reloads, without a rebuild, only when no search is running and the cache is in state 0 or 1.
     * In any other case the call only logs.
     */
    private void tryReloadIndex() {
        Logger.debug(TAG, "tryReloadIndex()...");
        if (!searching
                && (MediaIndexCache.getState() == 0
                || MediaIndexCache.getState() == 1)) {
            if (MediaIndexCache.getState() == 0) {
                Logger.debug(TAG, "Index STATUS_FAILED ");
            } else if (MediaIndexCache.getState() == 1) {
                Logger.debug(TAG, "Index STATUS_OBSOLETE ");
            }
            reloadIndex(false);
        }
    }

    /**
     * A new TabMenu is built on each call, so its column count follows the current orientation:
     * landscape columns when the width is greater than the height.
     */
    private void initTabMenu() {
        Logger.debug(TAG, "initTabMenu()...");
        tabMenu = new TabMenu(MediaActivity.this, handler);
        tabMenu.setColumns((screenWidth > screenHeight) ? TabMenu.landscapeColumns
                : TabMenu.columns);
        tabMenu.update();
        Logger.debug(TAG, "initTabMenu()/OK");
    }

    /**
     * The thumbnail size comes from the shorter side. For 720x1280: width 720/2 - 720/40 = 360 -
     * 18 = 342, and height 342*3/4 = 256 after integer division. Both are stored in the static
     * ApiUrls fields.
     */
    private void updateDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        TabMenu.estimateBodySize(screenWidth, screenHeight);
        final int gridWidth = Math.min(screenHeight, screenWidth);
        ApiUrls.thumbWidth = gridWidth / 2 - gridWidth / 40;
        ApiUrls.thumbHeight = ApiUrls.thumbWidth * 3 / 4;
        String orientation = null;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "LAND";
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "PORT";
        }
        Logger.verbose(TAG, "getDisplayMetrics():"
                + "screen WxH=" + screenWidth + "x" + screenHeight
                + ", orient:" + orientation + ", thumb WxH="
                + ApiUrls.thumbWidth + "x" + ApiUrls.thumbHeight);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.verbose(TAG, "onCreateOptionsMenu()...");
        // Item id 1 is the only entry. While tabMenu exists, onMenuOpened shows the tab menu
        // instead of this menu.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.tp_menu_more_app)
                .setIcon(R.drawable.tp_ic_menu_online);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.verbose(TAG, "onActivityResult()" + "requestCode = " + requestCode
                + " resultCode = " + resultCode);
        ApiUrls.currentActivity = MediaActivity.this;
        // Request code 1 comes from the settings screen started by handleSettingsMessage. Other
        // request codes only restore ApiUrls.currentActivity.
        if (requestCode == 1) {
            Logger.verbose(TAG, "updatePrefs()...");

            initData();
            IndexStatus.loadPrefs();
            IndexStatus.loadDisplayPrefs();
            // These two values are captured after loadPrefs and loadDisplayPrefs but before
            // reloadPrefs. The tests below therefore react only to what reloadPrefs changes.
            int backupDisplayLayout = IndexStatus.displayLayout;
            boolean backupShowStatusBar = IndexStatus.showStatusBar;
            IndexStatus.reloadPrefs();
            Logger.verbose(TAG, "updatePrefs()/displayLayout:"
                    + IndexStatus.displayLayout + " displayLayoutSaved:"
                    + backupDisplayLayout);
            if (IndexStatus.displayLayout != backupDisplayLayout) {
                updateDisplayMetrics();
                applyLayout(IndexStatus.displayLayout);
            }

            if (IndexStatus.showStatusBar != backupShowStatusBar) {
                showStatusTimed();
            }

            // These four are captured after reloadPrefs and compared after saveChangedPrefs.
            boolean backupHideSmallFiles = IndexStatus.hideSmallFiles;
            boolean backupShowFolderNames = IndexStatus.showFolderNames;
            boolean backupShowDuration = IndexStatus.showDuration;
            boolean backupUseOtherSdCard = IndexStatus.useOtherSdCard;
            IndexStatus.saveChangedPrefs();

            // Settings that affect the index trigger an automatic reload.
            if (IndexStatus.autoReload
                    && (IndexStatus.hideSmallFiles != backupHideSmallFiles
                    || null != Device.detectOtherSdCard()
                    && IndexStatus.showFolderNames != backupShowFolderNames
                    || IndexStatus.showDuration != backupShowDuration
                    || IndexStatus.useOtherSdCard != backupUseOtherSdCard
                    || IndexStatus.hasChanged(false))) {
                // A switch of the storage choice also reloads LocalPlaySettings before the cache
                // is reset and reloaded.
                if (IndexStatus.useOtherSdCard != backupUseOtherSdCard) {
                    LocalPlaySettings.reload();
                }
                MediaIndexCache.reset();
                reloadIndex(false);
            }
            IndexStatus.loadDisplayLayout();
            IndexStatus.loadScanState();
            IndexStatus.loadBrowserState();
        }
    }

    @Override
    public void onClick(View v) {
        Logger.debug(TAG, "onClick()...");
        // The title and the more button toggle the tab menu, rebuilding it each time it opens so
        // that it uses fresh metrics.
        if (moreButton == v
                || titleView == v) {
            if (tabMenu != null) {
                updateDisplayMetrics();
                if (tabMenu.isShowing()) {
                    tabMenu.dismiss();
                } else {
                    initTabMenu();
                    tabMenu.showAtLocation(
                            (View) findViewById(R.id.ListPanel),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                            TabMenu.gutter);
                }
            }
        } else if (searchButton == v) {
            if (matchResults != null) {
                String message = getString(R.string.tp_status_result_format, Integer
                        .valueOf(matchResults.size()));
                showStatus(message);
            }
            Logger.debug(TAG, "mEditSearch.getVisibility() == "
                    + searchEdit.getVisibility());
            // Hiding the search box also queues 301, which hides the keyboard one second later.
            // Showing the box does not give it focus.
            if (searchEdit.getVisibility() == View.VISIBLE) {
                postDelayedMessage(301, 1000);
                searchEdit.setVisibility(View.GONE);
            } else {
                searchEdit.setVisibility(View.VISIBLE);
            }
            Logger.debug(TAG, "mEditSearch.getVisibility() == "
                    + searchEdit.getVisibility());
        } else if (refreshButton == v) {
            showMenuDialog(2);
        } else if (layoutButton == v) {
            Logger.error(TAG,
                    "Prefs.displayLayout:" + IndexStatus.displayLayout);
            updateDisplayMetrics();
            // Toggles between layouts 0 and 1, with applyLayout run before the new value is
            // stored. The status then names the layout from the resource array, and an index
            // outside that array shows nothing.
            if (IndexStatus.displayLayout == 0) {
                applyLayout(1);
                IndexStatus.setDisplayLayout(1);
            } else {
                applyLayout(0);
                IndexStatus.setDisplayLayout(0);
            }
            String[] displayLayoutEntries = getResources().getStringArray(
                    R.array.tp_dialog_layout_entries);
            if (null != displayLayoutEntries
                    && IndexStatus.displayLayout < displayLayoutEntries.length
                    && IndexStatus.displayLayout >= 0) {
                Object displayLayoutName = displayLayoutEntries[IndexStatus.displayLayout];
                String message = getString(R.string.tp_status_layout,
                        displayLayoutName);
                showStatus(message);
            }
        } else if (playButton == v) {
            // Plays the last history file if it still exists. Otherwise it plays the selected grid
            // item, or item 0 when nothing is selected. The local selectedFile hides the field of
            // the same name, so the field is left untouched.
            HistoryRecord lastRecord = HistoryBase.getInstance()
                    .getLastRecord();
            boolean playFromList = true;
            if (lastRecord != null && lastRecord.path != null
                    && lastRecord.path.length() > 0) {
                File selectedFile = new File(lastRecord.path);
                if (selectedFile.exists()) {
                    playFromList = false;
                    String text = getString(R.string.tp_status_restore_play, selectedFile.getName());
                    if (null != text) {
                        showStatus(text);
                    }
                    App.openFile(this, selectedFile);
                }
            }
            // This branch also requires a non-empty grid. A missing file only shows the not-found
            // status and a log line.
            if (playFromList && listView.getCount() > 0) {
                int currentPosition = listView.getSelectedItemPosition();
                if (currentPosition < 0) {
                    Logger.debug(TAG,
                            "No Item be selected, so play the 1st item");
                    currentPosition = 0;
                }
                if (matchResults != null
                        && currentPosition < matchResults.size()) {
                    SearchResult selectedItem = (SearchResult) matchResults
                            .get(currentPosition);
                    if (selectedItem != null) {
                        File selectedFile = new File(selectedItem.getPath(), selectedItem.getText());
                        if (selectedFile.exists()) {
                            Resources res = getResources();
                            String message = res.getString(
                                    R.string.tp_status_restore_play,
                                    selectedFile.getName());
                            if (null != message) {
                                showStatus(message);
                            }
                            App.openFile(this, selectedFile);
                        } else {
                            Resources res = getResources();
                            String message = res.getString(
                                    R.string.tp_status_file_not_exits,
                                    selectedFile.getName());
                            if (null != message) {
                                showStatus(message);
                            }
                            Logger.warn(
                                    TAG,
                                    "onClick()/" + selectedFile.getAbsolutePath() + " not found.");
                        }
                    }
                }
            }
        } else if (statusView == v) {
            // Tapping the status line opens the options menu, which onMenuOpened turns into the
            // tab menu.
            openOptionsMenu();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.verbose(TAG, "onConfigurationChanged()...");
        // Metrics are refreshed first so that the tab menu, the columns and the thumbnail size all
        // use the new orientation. An open tab menu is rebuilt and reopened at the bottom with no
        // gutter offset.
        updateDisplayMetrics();
        if (tabMenu != null && tabMenu.isShowing()) {
            tabMenu.dismiss();
            initTabMenu();
            tabMenu.showAtLocation((View) findViewById(R.id.ListPanel), Gravity.BOTTOM, 0, 0);
        }
        if (listView != null) {
            int numColumns = computeColumns(IndexStatus.displayLayout, screenWidth, screenHeight);
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            Logger.debug(TAG, "from " + first + " to " + last + " is visible ");
            // Applies the same column rule and the same selection rule as applyLayout, using the
            // layout currently stored in IndexStatus.
            listView.setNumColumns(numColumns);
            listView.setColumnWidth(screenWidth / numColumns);
            listView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            listView.setHorizontalSpacing(0);

            int position = first;
            if (focusPosition >= 0 && focusPosition < listView.getCount()) {
                if (listView.getCount() > 0 && first >= 0
                        && first < listView.getCount() && last >= 0
                        && last < listView.getCount()) {
                    if (Math.abs(focusPosition - first) >= Math.abs(focusPosition - last)) {
                        position = last;
                    }
                } else if (first < 0 || first >= listView.getCount()) {
                    if (last >= 0 && last < listView.getCount()) {
                        position = last;
                    } else {
                        position = focusPosition;
                    }
                }
            } else if (first < 0 || first >= listView.getCount()) {
                if (last >= 0 && last < listView.getCount()) {
                    position = last;
                } else if (listView.getCount() > 0) {
                    position = 0;
                } else {
                    position = -1;
                }
            }

            if (position >= 0 && position < listView.getCount()) {
                Logger.debug(TAG, "setSelection(" + position + ")");
                listView.setSelection(position);
            }
            updateDisplayMetrics();
            // applyLayout then runs again with the stored layout. Here every value other than 0 is
            // treated as 1, the reverse of initHotLinkPage, where every value other than 1 becomes
            // 0.
            if (IndexStatus.displayLayout == 0) {
                applyLayout(0);
                IndexStatus.setDisplayLayout(0);
                IndexStatus.displayLayout = 0;
            } else {
                applyLayout(1);
                IndexStatus.setDisplayLayout(1);
                IndexStatus.displayLayout = 1;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.verbose(TAG, "onCreateDialog()..." + id);
        Dialog dialog = null;
        switch (id) {
        // Dialogs created through showDialog are built once per id and then reused, so
        // thumbProgressDialog keeps pointing at the dialog that message 131 updates.
        case 20: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIcon(R.drawable.tp_stat_notify_sdcard_refresh);
            progressDialog.setTitle(R.string.tp_dialog_thumbnails_processing_title);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(
                    getText(R.string.tp_dialog_hide),
                    new ThumbnailHideHintListener(this));
            progressDialog.setButton3(
                    getText(R.string.tp_dialog_cancel),
                    new CancelThumbnailClickListener(this));
            progressDialog.setButton2(
                    getText(R.string.tp_dialog_folders),
                    new ChooseFolderClickListener(this));
            thumbProgressDialog = progressDialog;
            dialog = thumbProgressDialog;
        }
        break;
        case 3:
            // The sort choice is preselected from searchFilter's sort mode at creation time. The
            // list entry, ascending and descending each go to their own listener.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.tp_menu_sort)
                    .setIcon(R.drawable.tp_ic_menu_sort_by_size)
                    .setSingleChoiceItems(R.array.tp_dialog_sort_entries,
                            searchFilter.getSortMode(), new SortModeClickListener(this))
                    .setPositiveButton(R.string.tp_dialog_sort_ascend, new SortAscendClickListener(this))
                    .setNeutralButton(R.string.tp_dialog_sort_descend,
                            new SortDescendClickListener(this)).create();
            break;
        case 101: {
            final String message = getString(
                    R.string.tp_dialog_first_launch_introduction);
            AlertDialog.Builder builder = new AlertDialog.Builder(MediaActivity.this)
                    .setTitle(R.string.tp_dialog_first_launch_title)
                    .setMessage(message)
                    .setIcon(R.drawable.tp_icon_small)
                    .setNeutralButton(R.string.tp_dialog_skip,
                            new MediaResetClickListener(this))
                    .setNegativeButton(R.string.tp_dialog_cancel, null);
            dialog = builder.create();
        }
        break;
        case 1:
            // The long-click menu works on selectedMatch. When that file is missing, no dialog is
            // built here and the call falls through to super.onCreateDialog.
            selectedFile = getSelectedFile();
            if (null == selectedFile || !selectedFile.exists()) {
                Logger.warn(TAG,
                        "file not exits :" + (selectedFile != null ? selectedFile.getAbsolutePath() : ""));
                break;
            }
            String[] popMenuItems = getResources().getStringArray(R.array.tp_dialog_longclick_entries);
            if (null != popMenuItems && popMenuItems.length > 0) {
                // The first menu entry's wording depends on the long-click action: 1 shows "play
                // from last position", and any other value shows "play from head of file".
                if (1 != IndexStatus.longClickAction) {
                    popMenuItems[0] = getResources().getString(
                            R.string.tp_popup_item_play_from_head_of_file);
                } else {
                    popMenuItems[0] = getResources().getString(
                            R.string.tp_popup_item_play_from_last_position);
                }
            } else {
                Logger.warn(TAG, "null != popMenuItems || popMenuItems.length <= 0" + popMenuItems);
            }
            dialog = new FloatingListDialog(this,
                    R.layout.tp_floating_dialog_list, popMenuItems, new FileActionsClickListener(this));
            break;
        }
        if (null == dialog) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        Logger.verbose(TAG, "onDestroy()...");
        // Safe to repeat after finish, because unregisterReceivers skips fields it has already
        // nulled.
        unregisterReceivers();
        lifecycleHelper.release();
        // delayed prompts and checks must not reach a screen that is gone, e.g. after a rotation
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        boolean result = true;
        // When this screen was started from another app, every key goes to the framework
        // unchanged.
        if (ApiUrls.isFrom3rdApp) {
            Logger.warn(TAG,
                    "isFrom3rdApp, so return super.onKeyDown(keyCode, event)");
            result = super.onKeyDown(keyCode, msg);
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (matchResults != null) {
                String message = getString(R.string.tp_status_result_format, Integer
                        .valueOf(matchResults.size()));
                showStatus(message);
            }
            Logger.debug(TAG, "onKeyDown(KEYCODE_SEARCH)\uff1a"
                    + "mEditSearch.getVisibility() == "
                    + searchEdit.getVisibility());
            if (searchEdit.getVisibility() == View.VISIBLE) {
                searchEdit.setVisibility(View.GONE);
            } else {
                searchEdit.setVisibility(View.VISIBLE);
            }
            Logger.debug(TAG, "onKeyDown(KEYCODE_SEARCH)\uff1a"
                    + "mEditSearch.getVisibility() == "
                    + searchEdit.getVisibility());
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back clears an active search first and re-runs doSearch with empty keywords. If no
            // search is active, it hides a visible box that does not have focus. Only then does it
            // ask before exiting.
            if (null != searchFilter && !"".equals(searchFilter.getKeywords())) {
                Logger.debug(
                        TAG,
                        "Current search: "
                                + searchFilter.getKeywords());
                searchEdit.setText("");
                searchFilter.setKeywords("");
                doSearch();
                searchEdit.clearFocus();
            } else if (null != searchEdit && searchEdit.getVisibility() == View.VISIBLE && !searchEdit.isFocused()) {
                searchEdit.setVisibility(View.GONE);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.tp_dialog_exit_player)
                        .setIcon(R.drawable.tp_ic_menu_exit)
                        .setMessage(R.string.tp_dialog_exit_player_message)
                        .setPositiveButton(R.string.tp_dialog_ok, new ExitClickListener(this))
                        .setNegativeButton(R.string.tp_dialog_cancel, null)
                        .show();
            }
        } else if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                && keyCode != KeyEvent.KEYCODE_DPAD_UP
                && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
            // D-pad keys are consumed here; everything else goes to the framework.
            result = super.onKeyDown(keyCode, msg);
        }
        return result;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // While tabMenu exists it is toggled in place of the system menu, and false is returned so
        // that the options menu itself is not shown.
        Logger.verbose(TAG, "onMenuOpened");
        if (tabMenu != null) {
            updateDisplayMetrics();
            if (tabMenu.isShowing()) {
                tabMenu.dismiss();
            } else {
                initTabMenu();
                tabMenu.showAtLocation(
                        (View) findViewById(R.id.ListPanel),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                        TabMenu.gutter);
            }
            return false;
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onLowMemory() {
        Logger.warn(TAG, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.verbose(TAG, "onNewIntent()");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        Logger.verbose(TAG, "onPause()...");
        super.onPause();
        lifecycleHelper.pause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Logger.verbose(TAG, "onPrepareDialog()..." + id);
        switch (id) {
        case 1:
            Logger.debug(TAG, "removeDialog");
            // Removing dialog 1 here means the next showDialog(1) calls onCreateDialog again, so
            // the menu and selectedFile follow the current selection.
            removeDialog(id);
            break;
        default:
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onRestart() {
        Logger.verbose(TAG, "onReStart()...");
        super.onRestart();
        ApiUrls.currentActivity = MediaActivity.this;
        // Coming back to this screen removes any leftover reload notification and reloads the
        // history so that its records are current.
        cancelReloadNotification();
        HistoryBase.getInstance().refresh();
    }

    /**
     * Each receiver is unregistered at most once, and its field is nulled so that later calls skip
     * it.
     */
    private void unregisterReceivers() {
        if (systemReceiver != null) {
            unregisterReceiver(systemReceiver);
            systemReceiver = null;
        }
        if (secondSystemReceiver != null) {
            unregisterReceiver(secondSystemReceiver);
            secondSystemReceiver = null;
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        Logger.verbose(TAG, "onResume()...");
        super.onResume();
        ApiUrls.currentActivity = MediaActivity.this;
        // The player drops the history's handler while it plays; take it back before reading
        // what it saved.
        HistoryBase.getInstance().init(handler);
        HistoryBase.getInstance().refresh();
        // The helper is resumed only when it reports a pending resume, which pairs with the pause
        // in onPause.
        if (lifecycleHelper.hasPendingResume()) {
            lifecycleHelper.resume();
        }
    }

    @Override
    public boolean onSearchRequested() {
        if (searchEdit != null) {
            Logger.verbose(TAG, "onSearchRequested()...");
            // A fresh filter discards the previous keywords and sort settings, and updateSearchUI
            // writes its keywords into the box before focusing it. True is returned whether or not
            // the box exists.
            searchFilter = new ExpressionSettings();
            updateSearchUI();
            searchEdit.requestFocus();
        }
        return true;
    }

    @Override
    protected void onStart() {
        Logger.verbose(TAG, "onStart()...");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop()...");
        super.onStop();
    }
}
