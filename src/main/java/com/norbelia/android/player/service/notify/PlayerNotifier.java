/*
 * Both notices go through one helper that builds the broadcast and adds the from_3rd_app flag as
 * it stands when the broadcast is sent. Receivers can therefore tell whether another app started
 * the program that ended or failed.
 */
package com.norbelia.android.player.service.notify;

import android.content.Context;
import android.content.Intent;

import com.norbelia.android.player.common.ApiUrls;

/**
 * Tells other components that the player gave up on a program or ended, by the broadcasts
 * "PlayerNotifier.player_error" and "PlayerNotifier.player_ended"; "from_3rd_app" says whether
 * another app launched the player.
 */
public final class PlayerNotifier {
	public static void notifyPlayerError(Context context) {
		send(context, "PlayerNotifier.player_error");
	}

	public static void notifyPlayerEnded(Context context) {
		send(context, "PlayerNotifier.player_ended");
	}

	private static void send(Context context, String action) {
		Intent intent = new Intent(action);
		intent.putExtra("from_3rd_app", ApiUrls.isFrom3rdApp);
		context.sendBroadcast(intent);
	}
}
