/*
 * Collects fixed build facts of the device into a node named "system", one leaf per field, in the
 * listed order.
 */
package com.norbelia.android.player.service.analyzer.info;

import android.os.Build;

import com.norbelia.android.player.service.analyzer.Data;

import java.util.ArrayList;

/**
 * The device and Android build the player runs on.
 */
public final class SystemInfoAnalyzer {

	public Data analyze() {
		ArrayList items = new ArrayList();
		items.add(new Data("brand", Build.BRAND));
		items.add(new Data("model", Build.MODEL));
		items.add(new Data("device", Build.DEVICE));
		items.add(new Data("hardware", Build.HARDWARE));
		items.add(new Data("release", Build.VERSION.RELEASE));
		items.add(new Data("sdk", Integer.valueOf(Build.VERSION.SDK_INT)));
		items.add(new Data("display", Build.DISPLAY));
		// Only the first, preferred ABI is recorded; an empty array gives an empty string rather
		// than an error.
		items.add(new Data("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : ""));
		return new Data("system", items);
	}
}
