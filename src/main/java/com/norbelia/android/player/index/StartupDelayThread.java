/*
 * Sleeps, then posts message 112 to MediaIndexCache unless its state is 2; the wait is 5 s plus 1
 * per hidden or excluded option, doubled with audio, so all on gives 14 s.
 */
package com.norbelia.android.player.index;

final class StartupDelayThread extends Thread {

	@Override
	public final void run() {
		
		long delaySeconds = 5;
		if(IndexStatus.showHiddenFiles)
		    delaySeconds ++;
		
		if(IndexStatus.scanExcludedDirs)
		    delaySeconds ++;
		
		if(IndexStatus.includeAudio)
		    delaySeconds *= 2;
		
		long delayMillis = delaySeconds * 1000;
		
		// An interrupt only ends the wait early; the state check and message still follow.
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
		}
		if (2 != MediaIndexCache.state) {
			MediaIndexCache.sendMessage(112, 0, 0, null);
		}
	}
}
