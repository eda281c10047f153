/*
 * Plays one media source on a SurfaceView with either of two engines, and both engines' callbacks
 * go through the shared onEnginePrepared and onEngineCompleted path. openVideo does nothing until
 * both mUri and mSurfaceHolder are non-null, and every open first calls stopEngine. mPrepared
 * gates the controls: before it is set, start is ignored, seekTo stores its target and the queries
 * give 0 or false. mInitializing is set by an open and cleared by prepare, error, stop or the
 * timeout, so the timeout's error report is dropped once anything else has ended the open.
 */
package com.norbelia.android.player.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.service.audio.AudioPlaybackThread;
import com.norbelia.media.TPlayerServer;

import java.io.IOException;

/**
 * The surface that plays ConsoleActivity's file or url. The engine is taken from
 * ApiUrls.playerEngine when the video opens: 1 is Android's MediaPlayer, 2 the native engine
 * TPlayerServer, whose PCM an AudioPlaybackThread plays. Prepared goes to the activity through
 * VideoViewHandler, completion as message 1003 to ApiUrls.consoleHandler, errors to the activity's
 * handleMediaPlayerOnError (engine 1) or handleFfmpegPlayerOnError (engine 2).
 */
public class VideoView extends SurfaceView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener, TPlayerServer.EventListener {

    static final String TAG = "<VideoView>";

    /** The native engine and its audio thread outlive the view; ConsoleActivity stops leftovers. */
    public static TPlayerServer mTPlayer = null;
    public static AudioPlaybackThread mAudioThread = null;

    final Context mCtx;
    public String mUri = null;
    /**
     * This is -1 until prepare; after prepare, a value of 0 or less marks a source without length,
     * which canSeek and isBtv read.
     */
    long mDuration = -1;
    SurfaceHolder mSurfaceHolder = null;

    private final VideoViewHandler mHandler;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Copied from ApiUrls.playerEngine at each open, so a change to that setting during playback
     * does not change which engine the controls address.
     */
    private int mEngine = 1;
    private volatile boolean mPrepared = false;
    private volatile boolean mInitializing = false;
    /**
     * A value of -1 means no seek is pending; onEnginePrepared applies only a positive value, so a
     * seek to 0 made before prepare is dropped.
     */
    private long mSeekWhenPrepared = -1;
    private long mLastSecondPosition = -1;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mScaleWidth = -1;
    private int mScaleHeight = -1;
    private String mSubtitlePath = null;
    private VideoViewActionListener mActionListener = null;
    private TPlayerServer.EventListener mTPlayerListener = null;

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
        mHandler = new VideoViewHandler(this);
        getHolder().addCallback(new VideoViewSurfaceCallback(this));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** A scale set by setVideoScale wins; otherwise the view takes the space its parent gives. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mScaleWidth > 0 && mScaleHeight > 0) {
            setMeasuredDimension(mScaleWidth, mScaleHeight);
        } else {
            // getDefaultSize gives the video size only for an UNSPECIFIED spec and otherwise the
            // spec's size, so the video size matters only when the parent leaves the size open.
            setMeasuredDimension(getDefaultSize(mVideoWidth, widthMeasureSpec),
                    getDefaultSize(mVideoHeight, heightMeasureSpec));
        }
    }

    public void setVideoScale(int width, int height) {
        mScaleWidth = width;
        mScaleHeight = height;
        // Layout is requested so that onMeasure picks up the new scale.
        requestLayout();
        invalidate();
    }

    public void setVideoPath(String path) {
        mUri = path;
        // The pending seek and the last position belong to the previous source, so they are
        // cleared before the new one opens.
        mSeekWhenPrepared = -1;
        mLastSecondPosition = -1;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Opens mUri with the engine ApiUrls.playerEngine names, once both the uri and the surface
     * exist. It takes the player semaphore, which surface destruction, the timeout thread and
     * remote play give back, and starts the watchdog for the open.
     */
    void openVideo() {
        if (mUri == null || mSurfaceHolder == null) {
            return;
        }
        // Any engine still open from the previous source is released first, so at most one engine
        // and one audio thread exist.
        stopEngine();
        // tryAcquire does not block: when the permit is already held, the open goes ahead and only
        // a warning is logged.
        if (!ApiUrls.playerSemaphore.tryAcquire()) {
            Logger.warn(TAG, "openVideo()/player semaphore is held, opening anyway");
        }
        mEngine = ApiUrls.playerEngine;
        // The duration and size are reset so that getDuration and the size getters do not report
        // the old source's values before prepare.
        mDuration = -1;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mInitializing = true;
        Logger.info(TAG, "openVideo()/engine " + mEngine + ": " + mUri);
        // Any value other than 2 selects MediaPlayer.
        if (mEngine == 2) {
            mTPlayer = new TPlayerServer();
            // The view is the engine's only listener; its engine-2 callbacks pass each event on to
            // mTPlayerListener.
            mTPlayer.setListener(this);
            // A subtitle chosen before the open is applied to the new engine.
            mTPlayer.setSubtitle(mSubtitlePath);
            try {
                mTPlayer.setDisplay(mSurfaceHolder);
            } catch (IOException e) {
                Logger.warn(TAG, "openVideo()/" + e.toString());
            }
            new VideoViewTimeoutThread(this).start();
            mTPlayer.open(mUri);
        } else {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            // The watchdog starts before setDataSource, so it runs even when the try fails;
            // onError then clears mInitializing, and onFault's posted runnable skips the activity
            // call, although its toast still shows.
            new VideoViewTimeoutThread(this).start();
            try {
                mMediaPlayer.setDataSource(mUri);
                mMediaPlayer.setDisplay(mSurfaceHolder);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                // prepareAsync returns at once; onPrepared or onError arrives later through the
                // listeners set above.
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                // A setup failure goes through the same onError path as asynchronous errors: an
                // IOException as MEDIA_ERROR_IO, any other runtime exception with extra 0.
                Logger.error(TAG, "openVideo()/" + e.toString());
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            } catch (RuntimeException e) {
                Logger.error(TAG, "openVideo()/" + e.toString());
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /** Stops and drops both engines and the audio thread. */
    void stopEngine() {
        // The audio thread was built on mTPlayer, so it is interrupted and given up to 3 s to end
        // before that engine is stopped; the reference is dropped even if the thread has not ended
        // by then.
        if (mAudioThread != null) {
            mAudioThread.interrupt();
            try {
                mAudioThread.join(3000);
            } catch (InterruptedException e) {
                Logger.warn(TAG, "stopEngine()/" + e.toString());
            }
            mAudioThread = null;
        }
        if (mTPlayer != null) {
            try {
                mTPlayer.stop();
            } catch (IllegalStateException e) {
                Logger.warn(TAG, "stopEngine()/" + e.toString());
            }
            mTPlayer = null;
        }
        if (mMediaPlayer != null) {
            // After reset and release, the field is nulled, so the controls fall through to
            // no-ops.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Both flags are cleared, so the view counts as closed until the next prepare, and a
        // pending timeout report is dropped.
        mPrepared = false;
        mInitializing = false;
    }

    public void stopPlayback() {
        Logger.info(TAG, "stopPlayback()");
        stopEngine();
    }

    /** Called by the timeout thread, on its own looper, when the open did not prepare in time. */
    void onFault(String reason, String url, String suggestion) {
        Logger.error(TAG, "onFault()/" + reason + ": " + url);
        // The toast shows whatever the state; only the error callback below depends on
        // mInitializing.
        Toast.makeText(mCtx, (suggestion != null) ? suggestion : reason, Toast.LENGTH_LONG).show();
        // The callback is posted to mHandler, and the mInitializing check inside it drops the
        // report when the open has meanwhile prepared, failed or been stopped.
        mHandler.post(new Runnable() {
            public void run() {
                if (!mInitializing) {
                    return;
                }
                mInitializing = false;
                ((ConsoleActivity) mCtx).handleMediaPlayerOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        MediaPlayer.MEDIA_ERROR_TIMED_OUT);
            }
        });
    }

    // engine 1 events

    public void onPrepared(MediaPlayer mp) {
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        // The int duration is widened to long for the shared prepare path.
        onEnginePrepared(mp.getDuration());
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Only the layout is redone; onMeasure reads the new size when no scale is set.
        requestLayout();
    }

    public void onCompletion(MediaPlayer mp) {
        onEngineCompleted();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error(TAG, "onError()/engine 1: " + what + ", " + extra);
        mInitializing = false;
        // The activity's answer goes back to MediaPlayer, and a false answer makes MediaPlayer
        // also call onCompletion, which sends message 1003.
        return ((ConsoleActivity) mCtx).handleMediaPlayerOnError(what, extra);
    }

    // engine 2 events

    public void onPrepared(TPlayerServer player) {
        // The view's own prepare handling, including start, runs before the extra listener is
        // told.
        mVideoWidth = player.getVideoWidth();
        mVideoHeight = player.getVideoHeight();
        onEnginePrepared(player.getDuration());
        if (mTPlayerListener != null) {
            mTPlayerListener.onPrepared(player);
        }
    }

    public void onCompletion(TPlayerServer player) {
        onEngineCompleted();
        if (mTPlayerListener != null) {
            mTPlayerListener.onCompletion(player);
        }
    }

    public void onError(TPlayerServer player, int what, int extra) {
        Logger.error(TAG, "onError()/engine 2: " + what + ", " + extra);
        mInitializing = false;
        // On an error the extra listener is told first, then the activity.
        if (mTPlayerListener != null) {
            mTPlayerListener.onError(player, what, extra);
        }
        ((ConsoleActivity) mCtx).handleFfmpegPlayerOnError(what, extra);
    }

    /** Starts playing, applies a seek asked for before, and tells the activity (message 0). */
    private void onEnginePrepared(long duration) {
        mPrepared = true;
        mInitializing = false;
        mDuration = duration;
        Logger.info(TAG, "prepared: " + mDuration + " ms, " + mVideoWidth + "x" + mVideoHeight);
        // mPrepared is already true here, so seekTo goes straight to the engine instead of storing
        // the position again.
        if (mSeekWhenPrepared > 0) {
            seekTo(mSeekWhenPrepared);
        }
        mSeekWhenPrepared = -1;
        ((ConsoleActivity) mCtx).setVideoInfo(isPureAudio() ? null
                : FileInfoUtil.formatResolution(mVideoWidth, mVideoHeight));
        ((ConsoleActivity) mCtx).setAudioInfo(getAudioStreamInfo());
        // start only works now that mPrepared is true; for engine 2 it also creates the audio
        // thread.
        start();
        requestLayout();
        mHandler.sendEmptyMessage(0);
    }

    /** "2 x 44100Hz, codec" for the first audio stream, or null when the engine tells none. */
    private String getAudioStreamInfo() {
        // The single-element arrays are out-parameters that the engine fills, and codec receives a
        // name ending at a zero byte, at most 100 bytes long.
        int[] channels = new int[1];
        int[] rate = new int[1];
        byte[] codec = new byte[100];
        if (mEngine == 2) {
            if (mTPlayer == null || !mTPlayer.getAudioStreamInfo(0, channels, rate, codec)) {
                return null;
            }
            int length = 0;
            // The name ends at the first zero byte or after 100 bytes; for example, "aac" followed
            // by zeros gives a length of 3.
            while (length < codec.length && codec[length] != 0) {
                length++;
            }
            return channels[0] + " x " + rate[0] + "Hz, " + new String(codec, 0, length);
        }
        try {
            // For engine 1, the first audio track that reports both a channel count and a sample
            // rate is used: for example, 2 and 44100 give "2 x 44100Hz, " followed by the track's
            // mime type.
            for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
                MediaFormat format = track.getFormat();
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && format != null
                        && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                        && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) + " x "
                            + format.getInteger(MediaFormat.KEY_SAMPLE_RATE) + "Hz, "
                            + format.getString(MediaFormat.KEY_MIME);
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure while reading tracks is only logged, and it gives no info.
            Logger.warn(TAG, "getAudioStreamInfo()/" + e.toString());
        }
        return null;
    }

    private void onEngineCompleted() {
        Logger.info(TAG, "completion");
        // Completion is dropped when no console handler is registered.
        if (ApiUrls.consoleHandler != null) {
            ApiUrls.consoleHandler.sendEmptyMessage(1003);
        }
    }

    // controls

    public void start() {
        // Before prepare, start is ignored; onEnginePrepared calls it once the engine is ready.
        if (!mPrepared) {
            return;
        }
        if (mEngine == 2 && mTPlayer != null) {
            try {
                mTPlayer.start();
            } catch (IOException e) {
                Logger.warn(TAG, "start()/" + e.toString());
                // If the engine fails to start, no audio thread is made and the action listener is
                // not told.
                return;
            }
            // A new audio thread is made only when none is alive, so resuming after a pause keeps
            // using the running thread.
            if (mAudioThread == null || !mAudioThread.isAlive()) {
                mAudioThread = new AudioPlaybackThread(mTPlayer);
                mAudioThread.start();
            }
        } else if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        // The listener is told after either engine has started, and also when the view is prepared
        // but neither engine exists.
        if (mActionListener != null) {
            mActionListener.onPlayRequested();
        }
    }

    public void pause() {
        if (mPrepared && mEngine == 2 && mTPlayer != null) {
            mTPlayer.pause();
        } else if (mPrepared && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        // The action listener is told even when nothing was paused, for example before prepare.
        if (mActionListener != null) {
            mActionListener.onStopRequested();
        }
    }

    /** Before the engine is prepared the position is kept and applied once it is. */
    public void seekTo(long msec) {
        if (!mPrepared) {
            mSeekWhenPrepared = msec;
        } else if (mEngine == 2 && mTPlayer != null) {
            mTPlayer.seekTo(msec);
        } else if (mMediaPlayer != null) {
            // MediaPlayer takes int milliseconds, so positions beyond Integer.MAX_VALUE ms, about
            // 24.8 days, do not fit.
            mMediaPlayer.seekTo((int) msec);
        }
    }

    public boolean isPlaying() {
        if (!mPrepared) {
            return false;
        }
        if (mEngine == 2) {
            return mTPlayer != null && mTPlayer.isPlaying();
        }
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        if (!mPrepared) {
            return 0;
        }
        if (mEngine == 2) {
            return (mTPlayer != null) ? mTPlayer.getCurrentPosition() : 0;
        }
        return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    /** True from the open until the engine is prepared, has failed or is stopped. */
    public boolean isInitializing() {
        return mInitializing;
    }

    /**
     * A source with a length can seek; a live one (no length) cannot. It still answers for the
     * program after stopPlayback, which ConsoleActivity's error and pause paths ask afterwards.
     */
    public boolean canSeek() {
        return mDuration > 0;
    }

    public boolean isBtv() {
        // This is true only after prepare for a source without length; before the first prepare,
        // mDuration is -1, so both this and canSeek are false.
        return mPrepared && mDuration <= 0;
    }

    public boolean isPureAudio() {
        // A prepared source that reports a width and height of 0 or less counts as audio only, for
        // example 0x0, and onEnginePrepared then passes null as the video info.
        return mPrepared && mVideoWidth <= 0 && mVideoHeight <= 0;
    }

    public int getVideoSourceWidth() {
        return mVideoWidth;
    }

    public int getVideoSourceHeight() {
        return mVideoHeight;
    }

    public long getLastSecondPosition() {
        return mLastSecondPosition;
    }

    public void setLastSecondPosition(long position) {
        mLastSecondPosition = position;
    }

    /** The rate frames are drawn at; MediaPlayer does not tell it, so engine 1 gives 0 (unknown). */
    public float getCurrentFPS() {
        return (mEngine == 2 && mTPlayer != null) ? mTPlayer.getRenderFps() : 0;
    }

    public float getStreamFPS() {
        return (mEngine == 2 && mTPlayer != null) ? mTPlayer.getStreamFps() : 0;
    }

    /** The renderer of engine 2 draws the subtitle file; null hides it. */
    public void setDisplaySubtitle(String path) {
        mSubtitlePath = path;
        // The path is stored even when no engine exists, so the next engine-2 open applies it.
        if (mTPlayer != null) {
            mTPlayer.setSubtitle(path);
        }
    }

    public void setActionListener(VideoViewActionListener listener) {
        mActionListener = listener;
    }

    /** An extra receiver of the native engine's events, after the view's own handling. */
    public void setTPlayerListener(TPlayerServer.EventListener listener) {
        mTPlayerListener = listener;
    }
}
