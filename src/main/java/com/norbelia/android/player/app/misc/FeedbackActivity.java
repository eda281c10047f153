/*
 * Screen with a text box and a send button. A click disables the button and mails the text from a
 * background thread, then reports the result on the UI thread. Subclasses override only
 * getSubject, which sets both the title and the mail subject. On success the screen closes; on
 * failure the button is enabled again so the user can retry.
 */
package com.norbelia.android.player.app.misc;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.BaseActivity;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.service.file.FileHelper;
import com.norbelia.android.player.service.mail.SendHelper;

import java.util.HashMap;

/**
 * 意见反馈: 用户写下意见, 连同版本和设备信息 (Device.buildSupportMessage) 发邮件给开发者.
 * 发件人, 密码和收件人取自设置文件 res/raw/system.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	EditText textEdit;

	/** 邮件主题和界面标题. */
	int getSubject() {
		return R.string.tp_menu_feedback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tp_feedback);
		((TextView) findViewById(R.id.feedback_title)).setText(getSubject());
		textEdit = (EditText) findViewById(R.id.feedback_text);
		findViewById(R.id.feedback_send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Disabling first keeps a second tap from starting another send while one is running.
		v.setEnabled(false);
		// The text is read here on the UI thread, before the worker starts, so the worker never
		// touches the view.
		final String text = textEdit.getText().toString();
		// 网络操作放到后台线程, 结果回到界面线程提示.
		new Thread() {
			@Override
			public void run() {
				// Settings are loaded on every send, inside the worker rather than on the UI
				// thread.
				HashMap settings = FileHelper.loadDefaultProperties();
				final boolean sent = SendHelper.sendMail(FeedbackActivity.this, (String) settings.get("mail_sender"),
						(String) settings.get("mail_password"), (String) settings.get("mail_receiver"),
						getString(getSubject()), Device.buildSupportMessage(text));
				Logger.info("<FeedbackActivity>", "sendMail() " + sent);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(FeedbackActivity.this, sent ? R.string.tp_notify_mail_sent
								: R.string.tp_notify_mail_failed, Toast.LENGTH_SHORT).show();
						if (sent) {
							finish();
						} else {
							// The button is looked up by id again because v is not final and
							// cannot be captured by the inner classes.
							findViewById(R.id.feedback_send).setEnabled(true);
						}
					}
				});
			}
		}.start();
	}
}
