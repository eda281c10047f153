/*
 * Reads /proc/cpuinfo into a node named "cpu", with one child per "key: value" line, or an error
 * leaf.
 */
package com.norbelia.android.player.service.analyzer.info;

import com.norbelia.android.player.service.analyzer.Data;

/**
 * The processor description of /proc/cpuinfo (architecture and feature flags).
 */
public final class CpuInfoAnalyzer {

	public Data analyze() {
		return Data.readKeyValueFile("cpu", "/proc/cpuinfo");
	}
}
