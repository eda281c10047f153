/*
 * Reads /proc/meminfo under the name "memory", one child per figure, or an error leaf.
 */
package com.norbelia.android.player.service.analyzer.info;

import com.norbelia.android.player.service.analyzer.Data;

/**
 * The memory figures of /proc/meminfo.
 */
public final class MemoryInfoAnalyzer {

	public Data analyze() {
		return Data.readKeyValueFile("memory", "/proc/meminfo");
	}
}
