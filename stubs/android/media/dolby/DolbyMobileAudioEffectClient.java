/*
 * Stand-in for the device vendor's audio-effect service client
 * android.media.dolby.DolbyMobileAudioEffectClient (present only on some vendors' devices).
 * It binds to nothing; it only records whether the client is bound.
 */
package android.media.dolby;

import android.content.Context;

public class DolbyMobileAudioEffectClient {
    private boolean bound;

    public void bindToRemoteRunningService(Context context) {
        bound = true;
    }

    public void unBindFromRemoteRunningService(Context context) {
        bound = false;
    }
}
