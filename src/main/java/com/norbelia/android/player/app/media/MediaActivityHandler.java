/*
 * Routes each message sent to MediaActivity to one of its handle methods by the message's what
 * code. Main messages are held while the activity is paused: a copy is re-posted one minute later,
 * again and again until the activity is no longer paused. Tab-menu, index and service codes are
 * checked next. Any remaining code in 600 to 699 goes to the match handler. Outside that range,
 * history codes and code 1110 have their own handlers, and any other code is logged as unknown.
 */
package com.norbelia.android.player.app.media;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.service.cache.ServiceEvents;
import com.norbelia.android.player.ui.TabMenu;
import com.norbelia.android.player.device.Logger;

public final class MediaActivityHandler extends Handler {
    final MediaActivity activity;

    public MediaActivityHandler(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message msg) {
        if (MediaActivity.isMainMessage(msg.what)) {
            if (this.activity.lifecycleHelper.isPaused()) {
                Logger.debug("<MediaActivity>", "delay 1 min for myself msg: " + msg.what);
                // Message.obtain(msg) posts a copy, because the original message is recycled once
                // handleMessage returns.
                sendMessageDelayed(Message.obtain(msg), DateUtils.MINUTE_IN_MILLIS);
                return;
            }
            this.activity.handleMainMessage(msg);
        } else if (TabMenu.isTabMenuMessage(msg.what)) {
            this.activity.handleSettingsMessage(msg);
        } else if (MediaIndexCache.isIndexMessage(msg.what)) {
            this.activity.handleIndexMessage(msg);
        } else if (ServiceEvents.isServiceMessage(msg.what)) {
            this.activity.handleAdapterMessage(msg);
        } else if (msg.what < 600 || msg.what > 699) {
            if (HistoryBase.isHistoryMessage(msg.what)) {
                this.activity.handleHistoryMessage(msg);
            } else if (1110 == msg.what) {
                this.activity.handleJsonMessage(msg);
            } else {
                Logger.warn("<MediaActivity>", "handle unknown Message: " + msg.what);
            }
        } else {
            this.activity.handleMatchMessage(msg);
        }
    }
}
