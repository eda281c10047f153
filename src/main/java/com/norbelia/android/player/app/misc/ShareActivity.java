/*
 * Screen with no layout of its own: onCreate builds a plain text send intent, shows the system
 * chooser and finishes at once, so closing the chooser returns to the previous screen.
 */
package com.norbelia.android.player.app.misc;

import android.content.Intent;
import android.os.Bundle;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.AppPrefs;
import com.norbelia.android.player.app.BaseActivity;

/**
 * 推荐给朋友: 把推荐文字交给用户选择的发送程序 (短信, 邮件等), 然后关闭.
 */
public class ShareActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tp_app_name));
		// The share text is a format string filled with the app summary.
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.tp_share_message, AppPrefs.getAppSummary()));
		startActivity(Intent.createChooser(send, getString(R.string.tp_menu_share)));
		finish();
	}
}
