/*
 * Stand-in for the native media engine com.norbelia.media.TPlayerServer (the "jni"/ffmpeg player,
 * engine 2). It is not a decoder: it reads the source's tracks with android.media.MediaExtractor,
 * plays them by the clock (SystemClock.uptimeMillis), reports its events on the main looper, and
 * hands the audio track to the PCM reader: raw PCM tracks as they are in the file, any other audio
 * track as silence of the track's rate and channel count.
 */
package com.norbelia.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TPlayerServer {

    /** Engine events, delivered on the main looper. */
    public interface EventListener {
        void onPrepared(TPlayerServer player);

        void onCompletion(TPlayerServer player);

        /** what 1 = the source can't be played; extra indexes the engine's error texts (1 = can't open). */
        void onError(TPlayerServer player, int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private SurfaceHolder display;

    private volatile boolean prepared;
    private volatile boolean playing;
    private volatile boolean stopped;
    private long durationMs = -1;
    private int videoWidth;
    private int videoHeight;
    private float frameRate;
    private int channels;
    private int sampleRate;
    private String audioCodec = "";
    private byte[] pcm;

    /** Position at startedAt, in ms. */
    private volatile long basePosition;
    private volatile long startedAt;
    /** Byte offset in the PCM stream of the next byte to hand out. */
    private long pcmOffset;

    private final Runnable completion = new Runnable() {
        public void run() {
            if (playing && !stopped) {
                basePosition = durationMs;
                playing = false;
                if (listener != null) {
                    listener.onCompletion(TPlayerServer.this);
                }
            }
        }
    };

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /** Opens the source on a worker thread; onPrepared or onError follows on the main looper. */
    public void open(final String url) {
        new Thread("TPlayerServer-open") {
            public void run() {
                final boolean ok = load(url);
                handler.post(new Runnable() {
                    public void run() {
                        if (stopped || listener == null) {
                            return;
                        }
                        if (ok) {
                            prepared = true;
                            listener.onPrepared(TPlayerServer.this);
                        } else {
                            listener.onError(TPlayerServer.this, 1, 1);
                        }
                    }
                });
            }
        }.start();
    }

    private boolean load(String url) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(url);
            int audioTrack = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationMs = Math.max(durationMs, format.getLong(MediaFormat.KEY_DURATION) / 1000);
                }
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("video/")) {
                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getNumber(MediaFormat.KEY_FRAME_RATE).floatValue();
                    }
                } else if (mime.startsWith("audio/") && audioTrack < 0) {
                    audioTrack = i;
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    audioCodec = mime.substring(6);
                }
            }
            if (audioTrack >= 0 && MediaFormat.MIMETYPE_AUDIO_RAW.equals(
                    extractor.getTrackFormat(audioTrack).getString(MediaFormat.KEY_MIME))) {
                extractor.selectTrack(audioTrack);
                ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = extractor.readSampleData(buffer, 0)) >= 0) {
                    out.write(buffer.array(), 0, n);
                    buffer.clear();
                    if (!extractor.advance()) {
                        break;
                    }
                }
                pcm = out.toByteArray();
            }
            return videoWidth > 0 || channels > 0;
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        } finally {
            extractor.release();
        }
    }

    public void setDisplay(SurfaceHolder holder) throws IOException {
        display = holder;
    }

    /** Draws no subtitles. */
    public void setSubtitle(String path) {
    }

    public void start() throws IOException {
        if (!prepared || stopped) {
            throw new IOException("not prepared");
        }
        if (!playing) {
            startedAt = SystemClock.uptimeMillis();
            playing = true;
            scheduleCompletion();
        }
    }

    public void pause() {
        if (playing) {
            basePosition = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completion);
        }
    }

    public void seekTo(long ms) {
        synchronized (this) {
            basePosition = Math.max(0, durationMs > 0 ? Math.min(ms, durationMs) : ms);
            startedAt = SystemClock.uptimeMillis();
            pcmOffset = bytesAt(basePosition);
        }
        scheduleCompletion();
    }

    public void stop() {
        if (stopped) {
            throw new IllegalStateException("stopped");
        }
        stopped = true;
        playing = false;
        prepared = false;
        handler.removeCallbacks(completion);
        display = null;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (playing && durationMs > 0) {
            handler.postDelayed(completion, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        long position = basePosition;
        if (playing) {
            position += SystemClock.uptimeMillis() - startedAt;
        }
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    /** -1 for a live source. */
    public long getDuration() {
        return durationMs;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public float getStreamFps() {
        return frameRate;
    }

    /** Frames drawn per second: the stream's rate while playing to a display. */
    public float getRenderFps() {
        return (playing && display != null) ? frameRate : 0;
    }

    public boolean getAudioStreamInfo(int stream, int[] channelCount, int[] sampleRateHz, byte[] codecName) {
        if (stream != 0 || channels <= 0) {
            return false;
        }
        channelCount[0] = channels;
        sampleRateHz[0] = sampleRate;
        byte[] name = audioCodec.getBytes();
        int n = Math.min(name.length, codecName.length - 1);
        System.arraycopy(name, 0, codecName, 0, n);
        codecName[n] = 0;
        return true;
    }

    private long bytesAt(long ms) {
        long frames = ms * sampleRate / 1000;
        return frames * channels * 2;
    }

    /**
     * Hands out the PCM that is due by the clock, waiting up to 20 ms for some; 0 when none is due
     * (paused, stopped or not yet time). Past the end of the file's PCM the data is silence.
     */
    public int getAudioData(byte[] buffer, int maxBytes) {
        int frame = Math.max(1, channels * 2);
        for (int wait = 0; wait < 2; wait++) {
            synchronized (this) {
                long due = playing ? bytesAt(getCurrentPosition()) - pcmOffset : 0;
                int n = (int) Math.min(due, Math.min(maxBytes, buffer.length)) / frame * frame;
                if (n > 0) {
                    for (int i = 0; i < n; i++) {
                        long at = pcmOffset + i;
                        buffer[i] = (pcm != null && at < pcm.length) ? pcm[(int) at] : 0;
                    }
                    pcmOffset += n;
                    return n;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        return 0;
    }
}
