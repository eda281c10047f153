/*
 * Checks three helpers against Robolectric's application context. FileHelper must read the
 * settings file and create files, and NetworkReceiver must keep the static
 * ApiUrls.networkAvailable flag in step with connectivity broadcasts. A broadcast is delivered
 * only when the main looper is idled, so each send is followed by idle(). tearDown sets the flag
 * back to true for later tests.
 */
package com.norbelia.android.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.service.file.FileHelper;
import com.norbelia.android.player.service.receiver.NetworkReceiver;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ServicesSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ApiUrls.networkAvailable = true;
    }

    @Test
    public void settingsFileNamesTheServersOnThisMachine() {
        HashMap settings = FileHelper.loadProperties(context);
        assertEquals("http://127.0.0.1:8790/player/version", settings.get("player_version_url"));
        assertEquals(settings.get("error_log_url"), ApiUrls.ERROR_LOG_URL);
    }

    @Test
    public void createFileCreatesAMissingFileInAnExistingFolder() {
        // The cache folder already exists, so only the file has to be created; it is deleted
        // afterwards so that reruns start without it.
        File file = FileHelper.createFile(context.getCacheDir().getPath() + "/", "new.txt");
        assertTrue(file.exists());
        file.delete();
    }

    @Test
    public void networkFlagFollowsConnectivityBroadcasts() {
        context.registerReceiver(new NetworkReceiver(), NetworkReceiver.createIntentFilter());
        // The flag follows the no-connectivity extra rather than the changed network: a wifi loss
        // with that extra set clears it, and a mobile loss without it keeps it set.
        broadcast(ConnectivityManager.TYPE_WIFI, false, true); // lost, though wifi could still be had
        assertFalse(ApiUrls.networkAvailable);
        broadcast(ConnectivityManager.TYPE_WIFI, true, false);
        assertTrue(ApiUrls.networkAvailable);
        broadcast(ConnectivityManager.TYPE_MOBILE, false, false); // mobile gone, wifi still up
        assertTrue(ApiUrls.networkAvailable);
        // no network info at all
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // The broadcast is queued on the main looper, so it reaches the receiver only once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ApiUrls.networkAvailable);
    }

    /** As the system sends it: the network that changed, and whether no connection is left. */
    private void broadcast(int type, boolean connected, boolean noConnectivity) {
        // Detailed and coarse states are set to match, with subtype 0 and available true, so only
        // the type and connected state vary between calls.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
