/*
 * A popup menu with a row of three tab titles above a grid of icon cells. Each tab has its own
 * TabMenuAdapter, built from a string array and a fixed icon array. A click on a title calls
 * selectTab, which swaps the grid's adapter and restyles the titles. A cell click goes through
 * TabMenuItemListener, which dismisses the popup and posts a delayed message to the handler passed
 * in. The sizes come from static fields that estimateBodySize fills, so it must run before
 * construction. currentTab is static and shared by every instance.
 */
package com.norbelia.android.player.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.device.Logger;

/**
 *   display tab menus
 */
public final class TabMenu extends PopupWindow {

    private LinearLayout container;
    /**
     * One listener is shared by every cell of every instance. It only swaps the pressed background
     * and returns false.
     */
    static View.OnTouchListener touchListener = new TabMenuTouchListener();
    private GridView gridView;
    /**
     * Indexes adapters and tabTitles: 0 files, 1 tools, 2 help. It is kept when the menu is built
     * again, so the menu opens on the tab last chosen.
     */
    static int currentTab = 0;
    public static int columns = 4;
    public static int landscapeColumns = 4;
    public static int gutter = 8;
    /**
     * These defaults assume a 480 by 800 screen with an 8 pixel gutter, which gives 464 and 784
     * until estimateBodySize replaces them.
     */
    public static int portraitWidth = 480 - gutter * 2;
    public static int landscapeWidth = 800-gutter*2;
    /**
     * Read by the constructor, so estimateBodySize must run before a TabMenu is created for its
     * width to apply.
     */
    public static int menuWidth = portraitWidth;
    /**
     * Each constructor sets this field, and TabMenuTouchListener reads it on a press. While it is
     * null, the press shows light gray instead.
     */
    protected static Drawable translucentBackground = null;
    static final float colorMatrix[] = {
            2.0F, 0.0F, 0.0F, 0.0F, 2.0F,
            0.0F, 2.0F, 0.0F, 0.0F, 2.0F,
            0.0F, 0.0F, 2.0F, 0.0F, 2.0F,
            0.0F, 0.0F, 0.0F, 1.0F, 0.0F
    };
    /** Index of the selected menu item, -1 if none. */
    int selectedItem;
    /** Key listener of gridview. */
    TabMenuKeyListener keyListener;

    TabMenuItemListener itemListener;
    /**
     * Icons are matched to the entries arrays by position. The adapter counts labels but indexes
     * icons with the same position, so an entries array must not be longer than its icon array.
     */
    private static final int fileMenuIcons[] = {
            R.drawable.tp_ic_menu_folder, R.drawable.tp_ic_menu_sort_by_size,
            R.drawable.tp_ic_menu_preferences, R.drawable.tp_ic_menu_exit
    };
    private static final int toolsMenuIcons[] = {
            R.drawable.tp_ic_menu_preferences, R.drawable.tp_ic_menu_upgrade,
            R.drawable.tp_ic_menu_refresh, 
            R.drawable.tp_ic_menu_reload,
            R.drawable.tp_ic_menu_agenda
    };
    private static final int helpMenuIcons[] = {
            R.drawable.tp_ic_menu_help, R.drawable.tp_ic_menu_android,
            R.drawable.tp_ic_menu_diagnose, R.drawable.tp_ic_menu_feedback,
            R.drawable.tp_ic_menu_share
    };
    TabMenuAdapter adapters[];
    /** One title a tab, in a row above the grid; a click shows that tab. */
    TextView tabTitles[];
    Handler handler;
    Context context;

    public TabMenu(Context ctx, Handler mainHandler) {
        super(ctx);
        selectedItem = -1;
        keyListener = new TabMenuKeyListener(this);
        itemListener = new TabMenuItemListener(this, this);
        handler = mainHandler;
        // The tabs are indexed 0, 1 and 2. TabMenuItemListener maps that order to messages 510,
        // 511 and 512.
        adapters = new TabMenuAdapter[3];
        context = ctx;
        container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);

        String s[] = context.getResources().getStringArray(R.array.tp_textMenuCommon_entries);
        adapters[0] = new TabMenuAdapter(context, s, fileMenuIcons);
        s = context.getResources().getStringArray(R.array.tp_textMenuTools_entries);
        adapters[1] = new TabMenuAdapter(context, s, toolsMenuIcons);
        s = context.getResources().getStringArray(R.array.tp_textMenuHelp_entries);
        adapters[2] = new TabMenuAdapter(context, s, helpMenuIcons);
        // The tab titles array needs at least three strings, one per adapter, or the loop below
        // throws.
        s = context.getResources().getStringArray(R.array.tp_textMenuTabs_entries);
        LinearLayout titleRow = new LinearLayout(ctx);
        tabTitles = new TextView[adapters.length];
        for (int i = 0; i < tabTitles.length; ++i) {
            tabTitles[i] = new TextView(ctx);
            tabTitles[i].setText(s[i]);
            tabTitles[i].setGravity(Gravity.CENTER);
            tabTitles[i].setPadding(4, 10, 4, 10);
            tabTitles[i].setOnClickListener(new TabMenuTitleListener(this, i));
            // Width 0 with weight 1 gives each title an equal third of the row.
            titleRow.addView(tabTitles[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        }
        container.addView(titleRow);
        gridView = new GridView(ctx);
        // menuWidth is read here and again for the popup width, so a later estimateBodySize call
        // only affects menus built after it.
        gridView.setLayoutParams(new ViewGroup.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Always starts with 4 columns, whatever estimateBodySize computed; setColumns changes it
        // later.
        gridView.setNumColumns(4);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(4);
        gridView.setHorizontalSpacing(4);
        gridView.setPadding(4, 4, 4, 4);
        gridView.setGravity(Gravity.CENTER);
        gridView.setOnItemClickListener(itemListener);
        gridView.setOnItemLongClickListener(itemListener);
        gridView.setOnKeyListener(keyListener);
        gridView.setBackgroundResource(R.drawable.tab_widget_bg);
        Resources res = ctx.getResources();
        if (res != null) {
            translucentBackground = res.getDrawable(R.drawable.tp_translucent_gray_solid_stroke_corners);
        }
        container.addView(gridView);
        container.setBackgroundResource(R.drawable.tp_white_solid_corners);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        selectedItem = -1;
        setContentView(container);
        setWidth(menuWidth);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.tp_animation_popup);
        // A focusable popup takes key input, which lets the grid's key listener see key presses.
        setFocusable(true);
        // Because currentTab is static, the menu opens on the tab last chosen in any instance.
        selectTab(currentTab);
    }

    /**
     * Shows the items of the given tab; the chosen title is drawn like the grid below it.
     */
    public final void selectTab(int tab) {
        // tab is not range-checked. A value outside 0 to 2 leaves every title gray and then throws
        // at the adapter lookup.
        currentTab = tab;
        for (int i = 0; i < tabTitles.length; ++i) {
            tabTitles[i].setTextColor(i == tab ? Color.WHITE : Color.DKGRAY);
            tabTitles[i].setBackgroundResource(i == tab ? R.drawable.tab_widget_bg : 0);
        }
        gridView.setAdapter(adapters[tab]);
    }

    /**
     * Derives the gutter, widths and column counts from the screen's short and long sides, and
     * uses 480 and 800 when either size is zero or negative. Example for 320 by 480: gutter =
     * 3200/480 = 6, portraitWidth = 314, columns = 3, landscapeColumns = min(round(4.5) = 5, 4) =
     * 4, and landscapeWidth = (int)(314 * 4 / 3) = 418.
     */
    public static void estimateBodySize(int screenWidth, int screenHeight) {
        Logger.debug("<TabMenu>","estimateBodySize()......");
        int fileMenuItemCount = fileMenuIcons.length;

        int pixels[] = {
                480, 800
        };
        if(screenWidth>0 && screenHeight >0){
            pixels[0] = Math.min(screenWidth, screenHeight);
            pixels[1] = Math.max(screenWidth, screenHeight);
        }
        gutter = pixels[0] * 10 / 480;
        portraitWidth = pixels[0] - gutter * 1;
        landscapeWidth = pixels[1] - gutter * 2;
        // A short side under 400 pixels drops to three columns, for example on a 320 wide screen.
        if(pixels[0] < 400)
            columns = 3;
        else
            columns = 4;
        Logger.debug("<TabMenu>","estimate TabMenu Portait width="+portraitWidth+", column="+columns);
        // The column count is scaled by the aspect ratio but capped at the file tab's four items.
        // For 720 by 1280 the scaled value is round(7.11) = 7, which is capped to 4.
        landscapeColumns = Math.min((int) Math.round( (columns * 1.0) * pixels[1] / pixels[0]), fileMenuItemCount);
        // Columns keep the same width as in portrait. With four portrait columns and the cap of
        // four, the landscape width equals the portrait width.
        landscapeWidth = (int) (portraitWidth * 1.0 *landscapeColumns /columns);
        Logger.debug("<TabMenu>","estimate TabMenu Landscape width="+landscapeWidth+", column="+landscapeColumns);
        // The orientation comes from the sizes passed in, and equal sizes choose portrait.
        menuWidth = screenWidth>screenHeight ? landscapeWidth : portraitWidth;
    }
    public final void clearItemBackgrounds() {
        int childrenCount = gridView.getChildCount();
        for (int i = 0; i < childrenCount; ++i) {
            // The cast holds because TabMenuAdapter builds each cell as a LinearLayout. Only
            // visible children are reset.
            LinearLayout itemView = (LinearLayout) gridView.getChildAt(i);
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }


    /**
     * The range 500 to 599 covers the 510, 511 and 512 messages that TabMenuItemListener posts.
     */
    public static boolean isTabMenuMessage(int what) {
        return 500 <= what && what <= 599;
    }

    /**
     * Changes only the grid's column count, not the popup width set in the constructor.
     */
    public final void setColumns(int columnCount) {
        gridView.setNumColumns(columnCount);
    }

    public final boolean sendDelayedMessage(int messageId, int messageArg) {
        boolean flag = false;
        if (handler != null) {
            // The item position travels as the message's obj, boxed as an Integer, and messageId
            // becomes its what.
            Message msg = Message.obtain(handler, messageId, new Integer(messageArg));
            // The message is delivered after 500 ms. false means there is no handler or the send
            // failed.
            flag = handler.sendMessageDelayed(msg, 500L);
        }
        return flag;
    }   
}
