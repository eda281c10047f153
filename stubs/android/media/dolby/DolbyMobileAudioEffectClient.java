/*
 * Stand-in for the device vendor's audio-effect service client
 * android.media.dolby.DolbyMobileAudioEffectClient (present only on some vendors' devices).
 * It binds to nothing.
 */
package android.media.dolby;

import android.content.Context;

public class DolbyMobileAudioEffectClient {
    public void bindToRemoteRunningService(Context context) {
    }

    public void unBindFromRemoteRunningService(Context context) {
    }
}
