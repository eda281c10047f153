/*
 * Settings screen built entirely from the tp_preferences XML; PreferenceActivity writes changes
 * itself, so there is no saving code here.
 */
package com.norbelia.android.player.app.misc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.norbelia.android.player.R;

/**
 * 设置界面: 修改默认 SharedPreferences 中 IndexStatus 读取的设置, 返回媒体库后由它重新读取.
 */
public class PrefsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tp_preferences);
	}
}
