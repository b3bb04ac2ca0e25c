/*
 * Plays the page's video onto a TextureView surface through the media player service, with
 * optional caption text below it. The service and the surface can become available in either
 * order, so setSourceVideo keeps retrying on a one-shot 100 ms timer until both exist or the retry
 * limit is reached. When the service reports the video size, the texture view is resized to fit
 * the wrapper while keeping the video's aspect ratio. After a rotation the fit is computed again
 * once the new layout has arrived.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Page;

public class PageFragmentVideo extends PageFragment implements TextureView.SurfaceTextureListener {

    private String TAG = this.getClass().getSimpleName();
    private TextureView mTextureView;
    private String mVideoPath;
    private Surface mSurface;

    /**
     * Video sizes stay 0 until the size listener fires. The window sizes hold the wrapper size
     * from the last fit, which onScreenRotated compares against.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int windowWidth;
    private int windowHeight;

    /**
     * moveToEnd clears this so the video is loaded without starting playback; start sets it.
     */
    private boolean startAutomatically = true;

    /**
     * Reset by start and moveToEnd. Each timer finish adds one, so there are at most 21 attempts
     * with 20 waits of 100 ms, about 2 seconds.
     */
    private int retryCounter = 0;
    private int maxRetryCounter = 20;
    /**
     * With a 100 ms total and a 100 ms interval, only onFinish matters. It counts the retry and
     * tries again, and that attempt may start the timer once more.
     */
    private CountDownTimer setSourveVideoRetry = new CountDownTimer(100, 100) {

        public void onTick(long millisUntilFinished) {
            // Don't handle me
        }

        public void onFinish() {
            retryCounter++;
            setSourceVideo();
        }
    };


    @Override
    public void onCreateViewFinished(Page page, View fragmentView) {
        super.onCreateViewFinished(page, fragmentView);

        mTextureView = (TextureView) fragmentView.findViewById(R.id.video);
        mTextureView.setSurfaceTextureListener(this);

        mTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPageTap();
            }
        });


        // Without a video the path stays null.
        if (page.getVideo() != null)
            mVideoPath = page.getVideo();
        else
            Log.w(TAG, "No video provided in page");


        TextView text = fragmentView.findViewById(R.id.text);
        // Both null and empty text hide the caption instead of leaving a blank line.
        if (page.getText() != null && !page.getText().equals("")) {
            text.setText(page.getText());
        } else {
            Log.w(TAG, "No text provided in page");
            text.setVisibility(View.GONE);
        }

    }

    @Override
    public void start() {
        super.start();
        // Start plays as soon as the source attaches and starts a new retry budget.
        startAutomatically = true;
        retryCounter = 0;
        setSourceVideo();
    }

    @Override
    public void restart() {
        if (mMediaPlayerService != null) {
            mMediaPlayerService.play();
        } else {
            prepare(true);
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Cancelling the pending retry stops a stopped page from attaching its video to the
        // service later.
        setSourveVideoRetry.cancel();

        if (mMediaPlayerService != null)
            mMediaPlayerService.stop();
    }

    @Override
    public void moveToEnd() {
        super.moveToEnd();
        // Loads the video without starting playback, with its own new retry budget.
        startAutomatically = false;
        retryCounter = 0;
        setSourceVideo();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int i, int i1) {
        // Only stores the surface; a running retry picks it up on its next attempt.
        mSurface = new Surface(st);
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The Surface is released here, so a later source waits for the next one.
        mSurface.release();
        mSurface = null;
        // Returning true tells TextureView that it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }


    private void setSourceVideo() {
        // Retry until both the service and the surface are available
        if (mMediaPlayerService != null && mSurface != null) {
            // The size listener is registered again on each successful attach, so each new source
            // triggers a fit once its size is known.
            mMediaPlayerService.setSource(mVideoPath, startAutomatically, mSurface);
            mMediaPlayerService.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    mVideoWidth = width;
                    mVideoHeight = height;
                    fitVideoToScreen();
                }
            });
            // Cancels any retry that is still pending once the source is attached.
            setSourveVideoRetry.cancel();
        }
        else if (retryCounter < maxRetryCounter) {
            setSourveVideoRetry.start();
        }
        else {
            Log.e(TAG, "Unable to get hold on MediaPlayerService and/or Surface");
        }
    }

    private void fitVideoToScreen() {
        // Make sure fragment is attached
        if (getContext() == null)
            return;

        // Retrieve window dimensions
        windowWidth = mWrapperLayout.getWidth();
        windowHeight = mWrapperLayout.getHeight();

        // Until layout has run and the video size is known, some of these values are 0. Returning
        // early avoids dividing by zero in the ratios below.
        if (windowHeight == 0 || windowWidth == 0 || mVideoHeight == 0 || mVideoWidth == 0)
            return;

        // Example: a 1080x1920 wrapper (0.5625) and a 1920x1080 video (1.78). The window ratio is
        // the smaller, so the width is kept and the height becomes 1080*1080/1920 = 607.
        float windowAspectRatio = (float) windowWidth / windowHeight;
        float videoAspectRatio = (float) mVideoWidth / mVideoHeight;

        // Decide whether to fit the video with regards to width or height
        if (windowAspectRatio <= videoAspectRatio) {
            // Fit with regards to width
            int newWindowWidth = windowWidth;
            // Multiplying before dividing keeps integer precision; the result is truncated.
            int newWindowHeight = mVideoHeight * windowWidth / mVideoWidth;

            updateTextureViewSize(newWindowWidth, newWindowHeight);
        } else {
            // Fit with regards to height
            int newWindowWidth = mVideoWidth * windowHeight / mVideoHeight;
            // Example: a 1920x1080 wrapper (1.78) and a 640x480 video (1.33) give a width of
            // 640*1080/480 = 1440 at the full height of 1080.
            int newWindowHeight = windowHeight;

            updateTextureViewSize(newWindowWidth, newWindowHeight);
        }
    }

    /**
     * Scale 1 on both axes gives an identity matrix, so any earlier transform is reset. The size
     * itself comes only from the new layout params.
     */
    private void updateTextureViewSize(int viewWidth, int viewHeight) {
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        int centerX = viewWidth / 2;
        int centerY = viewHeight / 2;


        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, centerX, centerY);
        mTextureView.setTransform(matrix);
        mTextureView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));
    }

    @Override
    protected void onScreenRotated() {
        // Layout passes that still carry the old size are ignored. Only once the wrapper has grown
        // in landscape, or shrunk in portrait, compared with the last fitted width does the video
        // refit and the listener remove itself, so it fires once for each rotation.
        mWrapperLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if ((mWrapperLayout.getWidth() > windowWidth && mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                        || (mWrapperLayout.getWidth() < windowWidth && mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT)) {
                    fitVideoToScreen();
                    mWrapperLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }
}
