/*
 * A bound service that owns one MediaPlayer and loads local files into it. setSource resets the
 * player, checks that the file exists and prepares it asynchronously. The prepared callback then
 * attaches the optional video surface and either starts playback or seeks to show a frame.
 * Progress is tracked in an integer state and announced through local broadcasts. onCreate must
 * run before any other call, and onDestroy releases the player.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public class MediaPlayerService extends Service {
    public static final String MESSAGE_FILTER = "MediaPlayerService";
    public static final String MESSAGE_TAG = "message";
    public static final String MESSAGE_LOADING = "loading";
    public static final String MESSAGE_ERROR_LOADING = "error";
    public static final String MESSAGE_PLAYING = "playing";
    public static final String MESSAGE_PAUSED = "paused";
    public static final String MESSAGE_READY_TO_PLAY = "ready";
    public static final String MESSAGE_COMPLETED = "completed";
    /**
     * These codes rise in the order of the player lifecycle, and stop() relies on that ordering to
     * decide which states can be stopped.
     */
    private static final int ERROR = -1;
    private static final int IDLE = 0;
    private static final int INITIALIZED = 1;
    private static final int PREPARING = 2;
    private static final int PREPARED = 3;
    private static final int STARTED = 4;
    private static final int PAUSED = 5;
    private static final int COMPLETED = 6;
    private static final int STOPPED = 7;
    private static final int END = 8;
    private String TAG = getClass().getSimpleName();
    private MediaPlayer mPlayer;
    private int mPlayerState;
    private final IBinder mBinder = new MediaPlayerBinder();
    /**
     * This flag, not mPlayerState, is what play() checks. It is set only once preparation finishes
     * and is cleared by resetMediaPlayer.
     */
    boolean mReadyToPlay = false;
    private boolean isVideo;

    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayerState = IDLE;
    }

    @Override
    public void onDestroy() {
        release();
    }

    public void setSource(String source) {
        setSource(source, false);
    }

    public void setSource(final String source, final boolean play) {
        setSource(source, play, null);
    }

    /**
     * Each call resets the player first, which drops any earlier source, surface and size
     * listener. The method returns in PREPARING, and only the prepared listener later decides
     * whether to start.
     */
    public void setSource(final String source, final boolean play, final Surface surface) {
        resetMediaPlayer();
        broadcastMessage(MESSAGE_LOADING);
        try {
            // A path that does not exist on disk ends in state ERROR and the error broadcast
            // instead of a thrown exception.
            if (new File(source).exists()) {
                mPlayer.setDataSource(source);
                mPlayerState = INITIALIZED;
                mPlayer.prepareAsync();
                mPlayerState = PREPARING;

                mPlayer.setVolume(100, 100);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.setSurface(surface);
                        // A null surface marks the source as audio-only, and that decides whether
                        // an unplayed source seeks to show a frame.
                        isVideo = (surface != null);
                        onReadyToPlay(play);
                    }
                });
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        onCompleted();
                    }
                });
            } else {
                Log.e(TAG, "File \"" + source + "\" does not exist");
                onErrorLoading();
            }
        } catch (IOException ioe) {
            onErrorLoading();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            onErrorLoading();
        }
    }

    /**
     * This goes through the full setSource path, so it resets the player and broadcasts loading
     * before the file check.
     */
    public void removeSource() {
        setSource("", true);
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener);
    }

    public void play() {
        // Before onPrepared has run, this call has no effect and sends no broadcast.
        if (isReadyToPlay()) {
            mPlayer.start();
            mPlayerState = STARTED;
            broadcastMessage(MESSAGE_PLAYING);
        }
    }

    public void pause() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayerState = PAUSED;
            broadcastMessage(MESSAGE_PAUSED);
        }
    }

    public void stop() {
        // Only states strictly between INITIALIZED and END pass: PAUSED (5) is stopped, but ERROR
        // (-1), IDLE (0), INITIALIZED (1) and END (8) are left alone.
        if (INITIALIZED < mPlayerState && mPlayerState < END) {
            mPlayer.stop();
            mPlayerState = STOPPED;
        }
    }

    private void reset() {
        try {
            mPlayer.reset();
            mPlayerState = IDLE;
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    private void release() {
        Log.d(TAG, "RELEASING");
        try {
            mPlayer.release();
            mPlayerState = END;
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    /**
     * Clearing readiness here makes play() a no-op until the next source has been prepared.
     */
    public void resetMediaPlayer() {
        try{
            reset();
            mPlayer.setSurface(null);
            mPlayer.setOnVideoSizeChangedListener(null);
            mReadyToPlay = false;
        }catch (IllegalStateException ise){
            ise.printStackTrace();
        }
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent itself is not
        // used.
        return Service.START_STICKY;
    }

    /**
     * Ready is broadcast before play(), so when play is true, listeners receive the ready message
     * followed by the playing message.
     */
    private void onReadyToPlay(boolean play) {
        mPlayerState = PREPARED;
        mReadyToPlay = true;
        broadcastMessage(MESSAGE_READY_TO_PLAY);
        if (play) {
            play();
        } else if(isVideo){
            mPlayer.seekTo(100); //show the intro frame of video (idle state)
        }
    }

    private void onCompleted() {
        mPlayerState = COMPLETED;
        broadcastMessage(MESSAGE_COMPLETED);
    }

    private void onErrorLoading() {
        mPlayerState = ERROR;
        broadcastMessage(MESSAGE_ERROR_LOADING);
    }

    private boolean isReadyToPlay() {
        return mReadyToPlay;
    }

    private void broadcastMessage(String message) {
        // Receivers register for the action MESSAGE_FILTER and read the status word from the
        // MESSAGE_TAG extra; a local broadcast stays within this app's process.
        Intent intent = new Intent(MESSAGE_FILTER);
        intent.putExtra(MESSAGE_TAG, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
