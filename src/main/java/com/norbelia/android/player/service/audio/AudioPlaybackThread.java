/*
 * Plays a decoded audio stream through an Android AudioTrack on a dedicated thread. run() first
 * asks the player server for the channel count, sample rate and codec name, and rejects values it
 * cannot play. It then opens a 16-bit PCM streaming track sized by the platform minimum buffer.
 * Next it loops, pulling PCM from the server and writing it to the track, dropping every other
 * frame for rates above 48 kHz and writing silence when no data arrives. interrupt() clears the
 * running flag from another thread so the loop ends, after which the track is stopped and
 * released.
 */
package com.norbelia.android.player.service.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norbelia.android.player.device.Logger;
import com.norbelia.media.TPlayerServer;

public final class AudioPlaybackThread extends Thread {
    private android.media.AudioTrack audioTrack = null;
    private int sampleRate = 44100;
    private int channelCount = 2;
    private byte[] audioBuffer = null;
    /**
     * Volatile because interrupt() writes it from the caller's thread while the playback loop in
     * run() reads it.
     */
    private volatile boolean running = false;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    private String audioCodecType = null;
    private TPlayerServer playerServer = null;
    
    public AudioPlaybackThread(TPlayerServer playerServer) {
        this.playerServer = playerServer;
    }
    
    @Override
    public void interrupt() {
        Logger.warn("<AudioThread>", "interrupt()");
        running = false;
        super.interrupt();
    }
    
    @Override
    public void run() {
        
        Logger.info("<AudioThread>", "run()...ID = " + Thread.currentThread().getId());
        
        // Single-element arrays serve as out-parameters that getAudioStreamInfo fills in; the
        // codec name is written into the 100-byte buffer.
        int[] channels = new int[1];
        int[] pSampleRateInHertz = new int[1];
        byte[] audiocodecbuf = new byte[100];
        boolean successful = false;
        if (playerServer != null) {
            successful = playerServer.getAudioStreamInfo(0, channels
                    , pSampleRateInHertz, audiocodecbuf);
        }
        if (!successful) {
            Logger.warn("<AudioThread>", "getAudioStreamInfo failed");
            return;
        }

        // Rates above 48 kHz are halved and the samples down sampled during playback
        boolean halveSampleRate = false;
        if (pSampleRateInHertz[0] > 48000) {
            // For example, 96000 Hz halves to 48000 and is accepted, while 192000 Hz halves to
            // 96000 and is rejected.
            if (pSampleRateInHertz[0]/2 > 48000) {
                Logger.warn("<AudioThread>", "getAudioStreamInfo pSampleRateInHertz ERROR!!");
                return;
            } else {
                sampleRate = pSampleRateInHertz[0]/2;
                halveSampleRate = true;
            }
        } else {
            // Each early return here happens before any AudioTrack exists, so there is nothing to
            // release.
            if (pSampleRateInHertz[0] < 400) {
                Logger.warn("<AudioThread>", "getAudioStreamInfo pSampleRateInHertz ERROR!!");
                return;
            } else {
                sampleRate = pSampleRateInHertz[0];
                halveSampleRate = false;
            }
        }
        channelCount = channels[0];
        // Streams with more than two channels still open a stereo track; the samples are not
        // remixed here.
        if (channelCount >= 2) {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        } else if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        } else {
            Logger.warn("<AudioThread>", "getAudioStreamInfo audiochannels ERROR!!");
            return;
        }

        // Codec name is a zero-terminated ASCII string
        int codecLength = 0;
        for (codecLength = 0; codecLength < audiocodecbuf.length; codecLength++) {
            if(audiocodecbuf[codecLength] == 0) 
                break;
        }
        
        // A length equal to the buffer size means no terminator was found within 100 bytes, so
        // that case, like an empty name, leaves the codec type empty.
        if (codecLength > 0 && codecLength < audiocodecbuf.length) {
            try{
                audioCodecType = new String(audiocodecbuf, 0, codecLength, "ASCII");
                Logger.debug("<AudioThread>", "mAudioCodeType is " + audioCodecType);
            } catch(Exception e) {
                this.audioCodecType = "";
                Logger.error("<AudioThread>", e.toString());
            }
        } else {
            audioCodecType = "";
        }
        
        
        String streamInfo = "";
        if (AudioFormat.CHANNEL_CONFIGURATION_STEREO == channelConfig) {
            streamInfo = streamInfo + "2 x ";
        } else if (AudioFormat.CHANNEL_CONFIGURATION_MONO == channelConfig) {
            streamInfo = streamInfo + "1 x ";
        }
        streamInfo = streamInfo + sampleRate + "Hz";
        
        if (audioCodecType != null && audioCodecType.length() > 0) {
            if (streamInfo.length() > 0) {
                streamInfo = streamInfo + ", ";
            }
            streamInfo = streamInfo + audioCodecType;
        }
        
        if (streamInfo != null && streamInfo.length() > 0) {
            Logger.verbose("<AudioThread>", streamInfo);
        }

        // The result is in bytes, and the same value sizes both the track buffer and each read
        // from the server.
        int minBufferSize = android.media.AudioTrack.getMinBufferSize(sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new android.media.AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM);
        // play() throws IllegalStateException if the track failed to initialise; running then
        // stays false, the loop is skipped and the track is released below.
        try {
            audioTrack.play();
            if (halveSampleRate) {
                // The buffer is doubled when halving, so about minBufferSize bytes remain to write
                // after decimation.
                audioBuffer = new byte[2 * minBufferSize];
            } else {
                audioBuffer = new byte[minBufferSize];
            }
            running = true;
        } catch (IllegalStateException e) {
            Logger.warn("<AudioThread>", e.toString());
            running = false;
        }
        
        // isInterrupted() is checked too, because super.interrupt() sets that flag alongside the
        // cleared running field.
        while(running && !isInterrupted()) {
            int ret = 0;
            if(running && !isInterrupted() && playerServer != null) {
                if (halveSampleRate) {
                    ret = playerServer.getAudioData( audioBuffer
                            , 2 * minBufferSize);
                } else {
                    ret = playerServer.getAudioData( audioBuffer
                            , minBufferSize);
                }
            }
            
            // Checked again after the read, which may block, so that data fetched after a stop
            // request is not written to the track.
            if (!(running && !isInterrupted())) {
                break;
            }
            
            if (ret > 0) {
                if (halveSampleRate) {
                    // keep every other frame (one 16-bit sample per channel) to halve the sample rate
                    int frame = (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO) ? 4 : 2;
                    // Worked example in stereo: 4-byte frames and ret 1000 give 1000/4/2*4 = 500
                    // bytes, i.e. 125 kept frames.
                    int size = ret / frame / 2 * frame;
                    for (int i = 0; i < size; i = i + frame) {
                        // Frame 2k moves to slot k; since the source offset 2i is never below the
                        // destination i, the in-place copy never overwrites a frame it has yet to
                        // read.
                        System.arraycopy(audioBuffer, i * 2, audioBuffer, i, frame);
                    }
                    audioTrack.write(audioBuffer, 0, size);
                } else {
                    audioTrack.write(audioBuffer, 0, ret);
                }
            } else {
                // no data available: play silence
                for(int i = 0; i < minBufferSize; i++) {
                    // Only the first minBufferSize bytes are cleared, which is exactly the span
                    // written next, even when the buffer was doubled.
                    audioBuffer[i] = 0;
                }
                audioTrack.write(audioBuffer, 0, minBufferSize);
            }
        }
        
        Logger.warn("<AudioThread>", "release()");
        // Reached both on normal exit and when play() failed, so the track is stopped and released
        // once either way.
        if(audioTrack != null) {
            Logger.warn("<AudioThread>", "interrupt()");
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (IllegalStateException e) {
                Logger.warn("<AudioThread>", "release() failed: " + e.toString());
            } finally {
                // Cleared in finally so a failed stop or release still drops the reference.
                audioTrack = null;
            }
        }

    }
}
