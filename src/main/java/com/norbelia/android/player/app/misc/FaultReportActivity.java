/*
 * Same feedback screen and mail flow; only the subject string is overridden.
 */
package com.norbelia.android.player.app.misc;

import com.norbelia.android.player.R;

/**
 * 故障报告: 和意见反馈一样把用户的描述和设备信息发给开发者, 主题是故障报告.
 */
public class FaultReportActivity extends FeedbackActivity {
	@Override
	int getSubject() {
		return R.string.tp_menu_fault_report;
	}
}
