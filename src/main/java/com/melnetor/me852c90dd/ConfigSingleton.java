/*
 * One lazily created instance, reached through getInstance, is shared by the screen, the broadcast
 * receivers and the tests. setParentContext must be called before any settings getter or
 * startMedia, because those read resources through the stored context. Playback runs through a
 * single MediaPlayer that releasePlayer discards before every start, stop or error, so isPlaying
 * turns true only in the prepared callback and false on each teardown. Each listener interface
 * holds one observer, told of play, stop or connection error, and the sleep timer ends in
 * stopMedia.
 */
package com.melnetor.me852c90dd;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Holds the player, the station settings (read through the context given by setParentContext)
 * and the sleep timer for the whole app.
 */
public class ConfigSingleton {

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * Null until the first getInstance call, and again after resetInstance, which the tests call
     * after each case so that the next starts fresh.
     */
    private static ConfigSingleton instance;

    /**
     * Public so the receivers and tests read it directly; within this class it is set true only by
     * the prepared callback and false only by releasePlayer.
     */
    public boolean isPlaying;
    private Context context;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * Deadline on the SystemClock.elapsedRealtime scale, which keeps counting through deep sleep;
     * set by setCountDownTimer and read by getCountDownRemains.
     */
    private long countDownEnd;
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    public static ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        this.context = context;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Each settings getter reads a resource through the stored context, so it throws
     * NullPointerException if setParentContext has not been called yet.
     */
    public boolean getLive() {
        return context.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return context.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return context.getString(R.string.logo_url);
    }

    public String getApiUrl() {
        return context.getString(R.string.api_url);
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    /**
     * Prepares the station's stream asynchronously; the play listener is called once it plays.
     */
    public void startMedia() {
        // Any earlier player is released first, so a second Play never leaves two streams running,
        // and isPlaying reads false until the new one is prepared.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only here does playback state turn true, after preparation succeeds; the tests
                // see isPlaying false right after Play and true once the main looper has run.
                mp.start();
                isPlaying = true;
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                // Returning true marks the error handled, so MediaPlayer does not go on to call an
                // OnCompletionListener.
                return true;
            }
        });
        try {
            // An invalid source or illegal state throws here and takes the same path as a failure
            // during preparation.
            mediaPlayer.setDataSource(context.getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    /**
     * Releasing clears isPlaying before the stop listener runs, so a listener reading
     * getIsMusicPlaying sees false.
     */
    public void stopMedia() {
        releasePlayer();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * The stream or the network failed: playback stops and the connection error listener is told.
     */
    public void connectionError() {
        // Unlike stopMedia, only the error listener is told here, not the stop listener.
        releasePlayer();
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    /**
     * With no player it only clears isPlaying, so the start, stop and error paths all call it
     * without checking state first.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
    }

    /**
     * Starts the sleep timer; when it runs out, playback stops as a Pause would stop it.
     */
    public void setCountDownTimer(long millis, Context context) {
        // A new timer replaces any running one rather than running alongside it.
        cancelCountDownTimer();
        // With millis 120000 started at elapsed time 5000, countDownEnd is 125000, and
        // getCountDownRemains at 65000 returns 60000.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks each second but onTick does nothing; callers read the remainder through
        // getCountDownRemains instead.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before stopping, so getCountDownTimer reads null once the timer has run
                // out.
                countDownTimer = null;
                stopMedia();
            }
        };
        // A 0 ms timer finishes within start(), so the field is set before it.
        countDownTimer.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // Clamped at 0, so a deadline already past, or one never set while countDownEnd is still
        // 0, gives 0 rather than a negative value.
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
