package com.norbelia.android.player.index;

final class StartupDelayThread extends Thread {

	@Override
	public final void run() {
		
		// Wait in seconds: 5, plus 1 per enabled option, doubled with audio; all three on gives
		// (5+1+1)*2 = 14 s.
		long magicNum = 5;
		if(IndexStatus.showHiddenFiles)
		    magicNum ++;
		
		if(IndexStatus.scanExcludedDirs)
		    magicNum ++;
		
		if(IndexStatus.includeAudio)
		    magicNum *= 2;
		
		long timeoutValue1 = magicNum * 1000;
		
		try {
			Thread.sleep(timeoutValue1);
		} catch (InterruptedException e) {
		}
		// An interrupt only shortens the wait; the state check still runs.
		if (2 != MediaIndexCache.state) {
			MediaIndexCache.sendMessage(112, 0, 0, null);
		}
	}
}
