/*
 * play() creates the player lazily, and the player is reused until release(). The player's own
 * callbacks update mState before they forward to the caller's listeners, which are read each time
 * an event fires. mState mirrors the MediaPlayer's state: start, pause, seekTo and
 * getCurrentPosition check it before touching the player. The Visualizer is built after a
 * successful play() only if a capture listener was set beforehand and RECORD_AUDIO is granted.
 * stop() and release() both drop it, so the next play() builds a new one on the player's current
 * audio session.
 */
package com.ralvavio.easylight.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.support.v4.content.ContextCompat;

import com.ralvavio.easylight.utils.LogUtils;

/**
 * 音乐播放管理: one MediaPlayer that plays a file as soon as it is prepared, hands the caller's
 * listeners on, and feeds FFT data from a Visualizer on its audio session. Calls the player
 * would refuse in its current state are ignored.
 */
public class MediaPlayerManager {
    /**
     * Nothing loaded: before the first play, after release() or an error.
     */
    private static final int STATE_IDLE = -1;
    /**
     * Set only by stop() while something was loaded; start() does not leave this state, so playing
     * again needs a new play().
     */
    private static final int STATE_STOPPED = 0;
    /**
     * Lasts from prepareAsync until onPrepared; stop() in this state resets the player instead of
     * stopping it.
     */
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    /**
     * Set by the completion callback, and only from PLAYING; start() accepts this state as well as
     * PAUSED.
     */
    private static final int STATE_COMPLETED = 4;
    /**
     * The smallest capture size the platform offers: bin 1, which the listener reads, then covers
     * the bass.
     */
    private static final int FFT_CAPTURE_SIZE = 128;

    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private Visualizer mVisualizer;
    private int mState = STATE_IDLE;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private Visualizer.OnDataCaptureListener mDataCaptureListener;

    public MediaPlayerManager(Context context) {
        // Keeps the application context, not the caller's, for the permission check in
        // createVisualizer.
        mContext = context.getApplicationContext();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setDataCaptureListener(Visualizer.OnDataCaptureListener listener) {
        mDataCaptureListener = listener;
    }

    /**
     * Loads the file and starts it once prepared.
     */
    public void play(String filePath) {
        // After release() has nulled the player, the next play() builds a fresh one and registers
        // its callbacks again.
        if (mMediaPlayer == null) {
            createPlayer();
        }
        try {
            // reset() returns a reused player to its idle state, which setDataSource requires
            // whatever the player was doing before.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepareAsync();
            // Playback itself begins later, in onPrepared.
            mState = STATE_PREPARING;
        } catch (Exception e) {
            LogUtils.e("play failed: " + e);
            // The failure reaches the error listener as unknown/IO, the same call shape as a
            // player-reported error, and no capture is started.
            mMediaPlayer.reset();
            mState = STATE_IDLE;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return;
        }
        // A Visualizer left from an earlier play() without stop() is kept, since it is on the same
        // player's session.
        if (mVisualizer == null) {
            createVisualizer();
        }
    }

    private void createPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starting inside the callback makes playback begin as soon as the data is ready;
                // the caller's listener then sees a player already playing.
                mp.start();
                mState = STATE_PLAYING;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After an error the player calls this too; the state stays idle then.
                if (mState == STATE_PLAYING) {
                    mState = STATE_COMPLETED;
                }
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mState = STATE_IDLE;
                // Returning false, as happens when no listener is set, makes MediaPlayer call
                // onCompletion next, and the guard there leaves the state idle.
                return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
            }
        });
    }

    /**
     * FFT capture needs RECORD_AUDIO; without it, or on any failure, playback goes on alone.
     */
    private void createVisualizer() {
        if (mDataCaptureListener == null || ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
            mVisualizer.setCaptureSize(FFT_CAPTURE_SIZE);
            // Captures at half the maximum rate with the waveform off and the FFT on, so the
            // listener receives FFT data only.
            mVisualizer.setDataCaptureListener(mDataCaptureListener, Visualizer.getMaxCaptureRate() / 2, false, true);
            mVisualizer.setEnabled(true);
        } catch (Exception e) {
            LogUtils.e("Visualizer unavailable: " + e);
            // Releasing the half-built Visualizer leaves the field null, so a later play() tries
            // again.
            releaseVisualizer();
        }
    }

    public void start() {
        if (mState == STATE_PAUSED || mState == STATE_COMPLETED) {
            try {
                mMediaPlayer.start();
                mState = STATE_PLAYING;
            } catch (IllegalStateException e) {
                LogUtils.e("start ignored: " + e);
            }
        }
    }

    public void pause() {
        if (mState == STATE_PLAYING) {
            try {
                mMediaPlayer.pause();
                mState = STATE_PAUSED;
            } catch (IllegalStateException e) {
                LogUtils.e("pause ignored: " + e);
            }
        }
    }

    public boolean isPlaying() {
        try {
            // mState alone is not enough; the player must also report that it is playing.
            return mState == STATE_PLAYING && mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * @return STATE_IDLE (-1) or STATE_STOPPED (0) when nothing is loaded, else STATE_PREPARING,
     * STATE_PLAYING, STATE_PAUSED or STATE_COMPLETED
     */
    public int getCurrentState() {
        return mState;
    }

    /**
     * @return the position in ms, 0 when nothing is loaded
     */
    public int getCurrentPosition() {
        // Only loaded states give a real position; PREPARING, STOPPED and IDLE give 0.
        if (mState == STATE_PLAYING || mState == STATE_PAUSED || mState == STATE_COMPLETED) {
            try {
                return mMediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }

    public void seekTo(int msec) {
        if (mState == STATE_PLAYING || mState == STATE_PAUSED || mState == STATE_COMPLETED) {
            try {
                mMediaPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                LogUtils.e("seekTo ignored: " + e);
            }
        }
    }

    /**
     * Also ends the FFT capture; the next play() starts a new one.
     */
    public void stop() {
        releaseVisualizer();
        if (mMediaPlayer == null) {
            return;
        }
        try {
            // STOPPED and IDLE skip the player call, since the player would refuse stop() in those
            // states.
            if (mState == STATE_PREPARING) {
                // Cancels the pending prepare.
                mMediaPlayer.reset();
            } else if (mState != STATE_IDLE && mState != STATE_STOPPED) {
                mMediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            LogUtils.e("stop ignored: " + e);
        }
        // An idle manager stays idle, so getCurrentState still tells never loaded apart from
        // stopped.
        if (mState != STATE_IDLE) {
            mState = STATE_STOPPED;
        }
    }

    public void release() {
        releaseVisualizer();
        if (mMediaPlayer != null) {
            // A released player cannot be reused; nulling it makes the next play() create one.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = STATE_IDLE;
    }

    public void releaseVisualizer() {
        if (mVisualizer != null) {
            try {
                // Disabling may throw if the Visualizer is already unusable; the release below
                // still runs.
                mVisualizer.setEnabled(false);
            } catch (IllegalStateException e) {
                LogUtils.e("Visualizer disable ignored: " + e);
            }
            mVisualizer.release();
            mVisualizer = null;
        }
    }
}
