/*
 * Plays one video URL with MediaPlayer onto a TextureView, inside a container that also holds a
 * PlayerControlView and moves to the activity's content root for full screen. setMediaUrl or start
 * registers this view with PlayerManager, releasing the previous player, then builds the
 * MediaPlayer and TextureView. Once the texture is available, openAndPrepare prepares
 * asynchronously. The MediaPlayer listeners at the end advance playState from preparing through
 * started to playing on the first rendered frame, and on completion or error, pushing changes to
 * the controller. release tears this down to state 0.
 */
package com.cydalin.vlogit.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cydalin.vlogit.util.DeviceUtils;

import java.io.IOException;

public class VSPlayerView extends FrameLayout implements PlayerControl, TextureView.SurfaceTextureListener {
    public interface VSPlayerCompletionListener {
        void onCompleted(VSPlayerView player);
    }

    public interface VSPlayerPreparedListener {
        void onPrepared(VSPlayerView player);
    }

    private Context context;

    /**
     * Holds the texture view and the controller, and is the unit moved between this view and the
     * activity root for full screen.
     */
    private RelativeLayout container;

    private PlayerControlView controller;

    private TextureView textureView;

    /**
     * Kept once first received so it outlives the TextureView's own texture and can be set back
     * onto it.
     */
    private SurfaceTexture surfaceTexture;

    private Surface playerSurface;

    private String videoUrl;

    private MediaPlayer mediaPlayer;

    /**
     * Player state
     * 0: Not initialized
     * 1: Preparing
     * 2: Prepared and started, first frame not rendered yet
     * 3: Playing
     * 4: Paused
     * 5: Stopped
     * -1: Error
     */
    private int playState = 0;

    /**
     * Display mode of player
     * 0: Normal screen
     * 1: Full screen
     */
    private int displayMode = 0;

    private VSPlayerCompletionListener completionListener;

    private VSPlayerPreparedListener preparedListener;

    public VSPlayerView(Context context) {
        this(context, null);
    }

    public VSPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        container = new RelativeLayout(this.context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(container, lp);

        // The controller is a 40dp bar pinned to the container's bottom, gets a weak reference to
        // this view, and stays hidden outside full screen.
        controller = new PlayerControlView(this.context);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(this.context, 40));
        rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(controller, rllp);
        controller.setVSPlayer(this);
        setControllerVisible(false);
    }

    private void attachTextureView() {
        // Removing first avoids adding a view that already has a parent, which addView rejects;
        // index 0 keeps the video below the controller.
        container.removeView(textureView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(textureView, 0, lp);
    }

    private void initMediaPlayer() {
        // Created once and reused until release nulls it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnPreparedListener(mediaPreparedListener);
            mediaPlayer.setOnCompletionListener(mediaCompletionListener);
            mediaPlayer.setOnErrorListener(mediaErrorListener);
            mediaPlayer.setOnInfoListener(mediaInfoListener);
        }
    }

    private void initTextureView() {
        if (textureView == null) {
            textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(this);
        }
    }

    private void openAndPrepare() {
        try {
            // Needs both the URL and the texture, so nothing happens until
            // onSurfaceTextureAvailable supplies it; on an IOException the state stays as it was.
            if (videoUrl != null && surfaceTexture != null) {
                mediaPlayer.setDataSource(videoUrl);
                playerSurface = new Surface(surfaceTexture);
                mediaPlayer.setSurface(playerSurface);
                // Returns at once; mediaPreparedListener continues the sequence when preparation
                // ends.
                mediaPlayer.prepareAsync();
                playState = 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPaused() {
        return playState == 4;
    }

    @Override
    public void resume() {
        // Only a paused player resumes; other states are ignored.
        if (playState == 4) {
            mediaPlayer.start();
            playState = 3;
            controller.updatePlayState(displayMode, playState);
        }
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public void enterFullScreen() {
        // already in full screen mode
        if (displayMode == 1) {
            return;
        }

        // showing up as full screen
        removeView(container);
        // Requires the context to lead to an Activity; the container moves under the content root
        // and is made clickable so touches stop at it rather than reaching views underneath.
        ViewGroup root = (ViewGroup)findActivity(context).findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(container, lp);
        container.setClickable(true);
        setControllerVisible(true);
        displayMode = 1;
        // Resending the state also restarts the controller's refresh loop when playing (state 3).
        controller.updatePlayState(displayMode, playState);
    }

    public boolean isStopped() {
        return playState == 5;
    }

    public void dispatchCompletion() {
        if (completionListener != null) {
            completionListener.onCompleted(this);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The first texture is stored and used to open the video; when the TextureView is
        // reattached after the container moves and creates a new texture, the stored one is set
        // back so the MediaPlayer's surface keeps drawing.
        if (surfaceTexture == null) {
            surfaceTexture = surface;
            openAndPrepare();
        } else {
            textureView.setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false while surfaceTexture is held tells the TextureView not to release it, so
        // it can be restored above.
        return surfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setControllerVisible(boolean visible) {
        if (controller != null) {
            if (visible) {
                controller.setVisibility(VISIBLE);
            } else {
                controller.setVisibility(INVISIBLE);
            }
        }
    }

    public void setMediaUrl(String url) {
        // The same URL while playing or paused just restarts the existing MediaPlayer; any other
        // URL is stored and start runs, while a null URL is stored without starting.
        if (videoUrl != null && videoUrl.equals(url)) {
            if (playState == 3 || playState == 4) {
                mediaPlayer.start();
                playState = 3;
                controller.updatePlayState(displayMode, playState);
            }
        } else {
            videoUrl = url;

            if (videoUrl != null) {
                start();
            }
        }
    }

    public void setOnCompletionListener(VSPlayerCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOnPreparedListener(VSPlayerPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void start() {
        // Releases whichever player the manager held, which may be this view itself, before
        // registering this one as current.
        PlayerManager.getInstance().releasePlayer();
        PlayerManager.getInstance().setPlayer(this);

        // Setup runs only from not initialized, error or stopped; in other states the call just
        // re-registers this view.
        if (playState == 0 || playState == -1 || playState == 5) {
            initMediaPlayer();
            initTextureView();
            attachTextureView();
        }
    }

    @Override
    public void pause() {
        // Playing or stopped both become paused (4), which the controller shows with the play icon
        // while stopping its refresh loop.
        if (playState == 3 || playState == 5) {
            mediaPlayer.pause();
            playState = 4;
            controller.updatePlayState(displayMode, playState);
        }
    }

    @Override
    public boolean isFullScreen() {
        return displayMode == 1;
    }

    @Override
    public boolean exitFullScreen() {
        // Reverses enterFullScreen: the container returns under this view, unclickable, with the
        // controller hidden; returns false when not in full screen.
        if (displayMode == 1) {
            ViewGroup root = (ViewGroup) findActivity(context).findViewById(android.R.id.content);
            root.removeView(container);
            container.setClickable(false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(container, lp);
            setControllerVisible(false);
            displayMode = 0;
            controller.updatePlayState(displayMode, playState);

            return true;
        }

        return false;
    }

    @Override
    public boolean isPlaying() {
        return playState == 3;
    }

    @Override
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            // The MediaPlayer is stopped and freed before the Surface and SurfaceTexture it draws
            // into are released.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (textureView != null) {
            container.removeView(textureView);
            // Detaching the listener keeps the removed view from calling back into this player.
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }

        if (playerSurface != null) {
            playerSurface.release();
            playerSurface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        // Runs while displayMode may still be 1, so the container is moved back before displayMode
        // is cleared below.
        exitFullScreen();

        if (controller != null) {
            controller.reset();
        }

        videoUrl = null;
        // State 0 makes the next start rebuild the MediaPlayer and TextureView.
        playState = 0;
        displayMode = 0;
    }

    /**
     * Walks ContextWrapper base contexts, such as a theme wrapper around an activity, until an
     * Activity is found; returns null when the chain ends without one.
     */
    private static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /* ***********************************************************

        Listeners for player states

     ************************************************************/

    private MediaPlayer.OnPreparedListener mediaPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts as soon as preparation ends; state 2 lasts until the first frame is
            // rendered.
            mp.start();
            playState = 2;
        }
    };

    private MediaPlayer.OnCompletionListener mediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // An earlier error keeps -1; otherwise the state becomes paused (4), so a tap resumes.
            // The controller still receives 5, which rewinds to 0 and resets its bar.
            if (playState != -1) {
                playState = 4;
            }
            controller.updatePlayState(displayMode, 5);
            if (completionListener != null) {
                completionListener.onCompleted(VSPlayerView.this);
            }
        }
    };

    private MediaPlayer.OnErrorListener mediaErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false makes MediaPlayer also call the completion listener, which keeps the
            // -1 set here.
            playState = -1;
            return false;
        }
    };

    private MediaPlayer.OnInfoListener mediaInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Only the first rendered frame moves the state to playing, updates the controller and
            // reports readiness; every info event is reported as handled.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                playState = 3;

                controller.updatePlayState(displayMode, playState);
                if (preparedListener != null) {
                    preparedListener.onPrepared(VSPlayerView.this);
                }
            }
            return true;
        }
    };
}
