/*
 * Wraps a video preview: a FrameLayout holding a texture view, a tinted mask, a MediaController
 * bar and a progress overlay, and driving one PlaybackController and one MediaExporter. Player and
 * exporter events come in through the PlaybackCallback and ExportListener methods and are passed
 * on to a single MediaViewListener. Logo mode doubles as export mode: setLogoMode(true, path)
 * prepares the player, then on the UI thread shows the mask and overlay, hides the registered
 * views and starts the exporter, and export progress moves the mask edge. The flags restartPending
 * and ignoreFinish carry state between the export callbacks, stopPlayback and onPlayerUpdate.
 * waitForFrameRender and playClip block their caller on a lock for a short, bounded wait until the
 * player reports a ready seek.
 */
package com.cydalin.vlogit.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cydalin.fmglib.PlaybackCallback;
import com.cydalin.fmglib.multimedia.exporter.MediaExporter;
import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.AspectTextureView;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEInterface;
import com.cydalin.vlogit.util.ClipUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.Size;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 提供对Media播放器的封装
 */
public class MediaView extends FrameLayout implements PlaybackCallback, MediaExporter.ExportListener {
    /**
     * Replaced in the constructor by the exportLayerColor resource before any mask is built, so
     * the literal only applies to code that reads it earlier.
     */
    public int maskColor = 0xBB666666;
    private Context context;

    private FrameLayout videoContainer;
    private int videoContainerId;
    private FrameLayout maskView;
    private ProgressOverlayView progressOverlay;
    private AspectTextureView glView;
    private MediaController controller;
    private RelativeLayout.LayoutParams controllerParams;
    private RelativeLayout rootLayout;
    private MediaViewListener listener;
    /**
     * Views the host registers to be set GONE in full screen and during export, and VISIBLE again
     * afterwards; addHiddenView keeps it free of nulls and duplicates.
     */
    private List<View> hiddenViews;
    private MediaExporter exporter;

    /**
     * Set by resetPlayback and onCompleted and read in onPlayerUpdate, which rewinds to 0 and
     * clears it once the render manager reports running; the export setup on the UI thread also
     * clears it.
     */
    private boolean restartPending;
    /**
     * Set by stopPlayback while in logo mode so that onResumed returns early instead of resetting
     * playback and reporting an export start; setLogoMode, onCompleted and onStopped clear it.
     */
    private boolean ignoreFinish;
    private boolean logoMode;
    private boolean stayAtEnd; // 播放完成后停在结束位置
    private boolean trimEnabled; // 进行剪辑
    /**
     * Mask width in pixels, read in a runnable posted after layout; it stays 0 until that runnable
     * runs, which keeps the export margin at 0.
     */
    private int maskWidth;
    private PlaybackController player;
    /**
     * Guards renderReady between waitForFrameRender and the player's state listener, which runs on
     * another thread and calls notify.
     */
    private Object renderLock = new Object();
    private boolean renderReady;
    private boolean clipLoading = false; // 对剪辑单个片段时使用
    /**
     * Paired with clipLoading so that playClip can wait for its prepare listener, which calls
     * notifyAll.
     */
    private Object clipLock = new Object();

    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        hiddenViews = new ArrayList<>();
        // The player gets this view as its callback straight away, so playback events arrive here
        // from construction on.
        player = new PlaybackController();
        player.play(this);
        maskColor = ContextCompat.getColor(this.context, R.color.exportLayerColor);

        //根布局
        rootLayout = new RelativeLayout(this.context);
        addView(rootLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        //视频窗口
        videoContainer = new FrameLayout(this.context);
        // The generated id lets RelativeLayout rules place the progress overlay and, outside full
        // screen, the controller below the video container.
        videoContainerId = View.generateViewId();
        videoContainer.setId(videoContainerId);
        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rootLayout.addView(videoContainer, containerParams);
        // The texture view is added before the mask, so the mask is drawn above the video within
        // the container.
        createGlView();
        createMaskView();

        //controller
        controller = new MediaController(this.context);
        controller.setId(View.generateViewId());
        controller.setMediaView(this);
        controller.setBackground(null);
        // Kept in a field because the full-screen methods swap its BELOW and ALIGN_PARENT_BOTTOM
        // rules; the controller is added without it and first gets it through
        // setDisplayOrientation at the end of the constructor.
        controllerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DeviceUtils.dpToPx(this.context, 40));
        controllerParams.topMargin = DeviceUtils.dpToPx(this.context, 10);
        rootLayout.addView(controller);
        progressOverlay = new ProgressOverlayView(this.context);
        progressOverlay.setMediaView(this);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progressParams.addRule(RelativeLayout.BELOW, videoContainerId);
        rootLayout.addView(progressOverlay, progressParams);

        exporter = new MediaExporter();

        // Starting in portrait runs exitFullScreen, which puts the controller below the video and
        // applies controllerParams to it.
        setDisplayOrientation(Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Rebuilds the video views after removeVideoViews; the texture view is created before the mask
     * so the mask stays on top.
     */
    private void ensureViews() {
        if (glView == null) {
            createGlView();
        }
        if (maskView == null) {
            createMaskView();
        }
    }

    // 进入全屏模式，隐藏其它UI
    private void enterFullScreen() {
        // Every registered view is hidden; null entries are skipped.
        for (View view : hiddenViews) {
            if (view != null) {
                view.setVisibility(GONE);
            }
        }
        if (glView != null) {
            glView.setFullScreen(true);
        }
        if (null != controller.getCurrentTextView() && null != context) {
            controller.getCurrentTextView().setTextColor(ContextCompat.getColor(context, R.color.mainColorWhite));
        }
        if (null != controller.getDurationTextView() && null != context) {
            controller.getDurationTextView().setTextColor(ContextCompat.getColor(context, R.color.mainColorWhite));
        }
        if (null != controllerParams) {
            // Only the rules on the shared params object change here; the controller picks them up
            // the next time the params are applied to it.
            controllerParams.removeRule(RelativeLayout.BELOW);
            controllerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }

    // 退出全屏模式，恢复其它UI
    private void exitFullScreen() {
        for (View view : hiddenViews) {
            if (view != null) {
                view.setVisibility(VISIBLE);
            }
        }
        if (glView != null) {
            glView.setFullScreen(false);
        }
        if (null != this.controller.getCurrentTextView() && null != context) {
            this.controller.getCurrentTextView().setTextColor(ContextCompat.getColor
                    (context, R.color.mainProgressColor));
        }
        if (null != this.controller.getDurationTextView() && null != context) {
            this.controller.getDurationTextView().setTextColor(ContextCompat.getColor
                    (context, R.color.mainProgressColor));
        }
        if (null != controllerParams) {
            controllerParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Re-anchors the controller under the video and applies the params, which also applies
            // them for the first time during construction.
            controllerParams.addRule(RelativeLayout.BELOW, videoContainerId);
        }
        if (null != this.controller) {
            this.controller.setLayoutParams(controllerParams);
        }
    }

    /**
     * Flags a rewind for onPlayerUpdate, leaves logo mode (which also cancels any export), resets
     * the play button and seeks to 0.
     */
    private void resetPlayback() {
        restartPending = true;
        setLogoMode(false, null);
        controller.setPlayImageResource(false);
        player.seekTo(0, true);
    }

    private void createGlView() {
        glView = new AspectTextureView(context);
        glView.setId(View.generateViewId());
        LayoutParams glParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        videoContainer.addView(glView, glParams);
    }

    private void createMaskView() {
        maskView = new FrameLayout(context);
        maskView.setBackgroundColor(maskColor);
        LayoutParams maskParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoContainer.addView(maskView, maskParams);
        // The width is read in a posted runnable because it is still 0 before the first layout
        // pass.
        maskView.post(new Runnable() {
            @Override
            public void run() {
                maskWidth = maskView.getWidth();
            }
        });
    }

    /**
     * 设置蒙层播放中的的布局
     */
    private void setMaskViewLayoutParams(int percent) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) maskView.getLayoutParams();
        // percent is a percentage 0..100 of the measured mask width. For example, with maskWidth
        // 1080 and 40, the margin is 432 px. Until the posted measurement runs, maskWidth is 0 and
        // the margin stays 0.
        int marginStart = (int) (maskWidth * percent / 100.0f);
        params.setMarginStart(marginStart);
        maskView.setLayoutParams(params);
    }

    public MediaController getController() {
        return controller;
    }

    /**
     * Stops playback and resets the play button before reading the frame; returns null when the
     * texture view has been removed.
     */
    public Bitmap getCurrentFrame() {
        Bitmap bitmap = null;
        if (glView != null) {
            player.stopPlayback();
            controller.setPlayImageResource(false);
            bitmap = glView.getCurrentFrame();
        }
        return bitmap;
    }

    public PlaybackController getMediaPlayer() {
        return player;
    }

    public View getMediaView() {
        return glView;
    }

    public MediaViewListener getMediaViewListener() {
        return listener;
    }

    public void pausePlayback() {
        getMediaPlayer().stopPlayback();
        getController().setPlayImageResource(false);
    }

    public void clearHiddenViews() {
        hiddenViews.clear();
    }

    /**
     * After this the mask is null, so setLogoMode and the export callbacks need ensureViews, which
     * startPlayback runs, before they use it.
     */
    public void removeVideoViews() {
        if (glView != null) {
            videoContainer.removeView(glView);
            glView = null;
        }
        if (maskView != null) {
            videoContainer.removeView(maskView);
            maskView = null;
        }
    }

    /**
     * 删除Controller
     **/
    public void removeController() {
        this.rootLayout.removeView(controller);
    }

    public void setDisplayOrientation(int orientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    /**
     * 进入或退出全屏时进行放大缩小动画
     *
     * @param isEnter true进入全屏 false退出全屏
     */
    public void setGLESViewAnimation(boolean isEnter) {
        // Scales the texture view from 1 to the screen-to-view width ratio or back, pivoting on
        // its bottom centre; with a 1080 px screen and a 720 px view the factor is 1.5.
        if (null == glView) {
            return;
        }
        int width = DeviceUtils.getScreenWidth(context);
        int videoWidth = glView.getWidth();
        int videoHeight = glView.getHeight();
        float factor = width * 1.0f / videoWidth;
        glView.setPivotX(videoWidth / 2);
        glView.setPivotY(videoHeight);
        ObjectAnimator animator;
        if (isEnter) {
            PropertyValuesHolder propertyValuesHolderX = PropertyValuesHolder.ofFloat("scaleX",
                    1.0f, factor);
            PropertyValuesHolder propertyValuesHolderY = PropertyValuesHolder.ofFloat("scaleY",
                    1.0f, factor);
            animator = ObjectAnimator.ofPropertyValuesHolder(glView, propertyValuesHolderX, propertyValuesHolderY);
        } else {
            PropertyValuesHolder propertyValuesHolderX = PropertyValuesHolder.ofFloat("scaleX",
                    factor, 1.0f);
            PropertyValuesHolder propertyValuesHolderY = PropertyValuesHolder.ofFloat("scaleY",
                    factor, 1.0f);
            animator = ObjectAnimator.ofPropertyValuesHolder(glView, propertyValuesHolderX, propertyValuesHolderY);
        }
        animator.setDuration(300);
        animator.start();
    }

    public void setMediaViewListener(MediaViewListener listener) {
        this.listener = listener;
    }

    public void setStayAtEndOnFinishedPlaying(boolean enable) {
        this.stayAtEnd = enable;
    }

    public void setTrim(boolean isTrimming) {
        this.trimEnabled = isTrimming;
    }

    public boolean isGlViewReady() {
        return glView != null && glView.isSurfaceReady();
    }

    /**
     * Clears the hidden views, then destroys and releases the player; the view does not recreate
     * the player afterwards.
     */
    public void releasePlayer() {
        clearHiddenViews();
        player.destroy();
        player.release();
    }

    // 线程安全的方式，在渲染线程第一帧渲染完毕后通行
    public void waitForFrameRender() {
        // Pauses rendering and clears the flag, then asks the player to prepare; the listener
        // waits for the render signal and sets the flag once a seek reports ready.
        RenderManager.getInstance().pauseRendering();
        synchronized (renderLock) {
            renderReady = false;
        }
        player.prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean inSeeking, boolean ready) {
                if (inSeeking && ready) {
                    RenderManager.getInstance().awaitSignal();
                    synchronized (renderLock) {
                        renderReady = true;
                        renderLock.notify();
                    }
                }
            }
        });
        // Waits at most five rounds of 200 ms, about one second, each time waking waiting render
        // threads; an interrupt does not count toward the five rounds.
        synchronized (renderLock) {
            int tried = 0;
            while (!renderReady) {
                try {
                    renderLock.wait(200);
                    RenderManager.getInstance().signalWaiters();
                    if (++tried >= 5) {
                        break;
                    }
                } catch (InterruptedException t) {
                    renderReady = false;
                }
            }
        }
    }

    public void startPlayback() {
        // Clears renderReady and recreates any removed views before rendering resumes and the
        // player's queues are cleared.
        renderReady = false;
        ensureViews();
        RenderManager.getInstance().resumeRendering();
        player.clearQueues();
        player.play(this);
        controller.setPlayImageResource(false);
        // Outside logo mode this runs the exit path of setLogoMode, which cancels any export and
        // restores the mask and hidden views.
        if (!logoMode) {
            setLogoMode(false, null);
        }
    }

    public void stopPlayback() {
        // In logo mode the export is cancelled and ignoreFinish stops onResumed from resetting
        // playback, then the thread sleeps 100 ms before the player is destroyed.
        if (logoMode) {
            cancelExport();
            ignoreFinish = true;
            SystemClock.sleep(100);
        }
        player.destroy();
    }

    public boolean isMaskShown() {
        // Reads the container alpha, which setVideoVisible sets to exactly 1 or 0.
        return videoContainer.getAlpha() > 0;
    }

    /**
     * The exporter's completed event clears logo mode, flags a rewind, stops the render manager
     * and is reported to the listener as onExportAborted.
     */
    @Override
    public void onCompleted(MediaExporter exporter) {
        restartPending = true;
        logoMode = false;
        ignoreFinish = false;
        RenderManager.getInstance().setRunning(false);

        if (listener != null) {
            listener.onExportAborted(exporter);
        }
    }

    public void setControllerVisible(boolean isVisible) {
        if (isVisible) {
            controller.setVisibility(VISIBLE);
        } else {
            controller.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isLogoMode() {
        return logoMode;
    }

    @Override
    public void onPlaybackCompleted(PlaybackController player) {
        if (player != null && controller != null) {
            // Without stayAtEnd the player seeks back; in multiple mode it lands at the clip
            // offset plus 40000, one 25 fps frame in microseconds, so an offset of 2000000 gives
            // 2040000, otherwise it lands at 0.
            if (!stayAtEnd) {
                // 在模式1下移到片段起始位置的下一帧，否则回到开头
                long posNow = 0;
                if (PlaybackController.MODE_MULTIPLE == player.getMode()) {
                    posNow += player.getTimeOffset() + 1_000_000L / 25;
                }
                player.seekAndRefresh(posNow, true);
            }
        }
        controller.setPlayImageResource(false);
        if (listener != null) {
            listener.onPlaybackCompleted(player);
        }
    }

    public void setVideoVisible(boolean isVisible) {
        if (isVisible) {
            videoContainer.setAlpha(1.0f);
        } else {
            videoContainer.setAlpha(0.0f);
        }
    }

    /**
     * The container takes the screen width and a 16:9 height, so 1080 px gives 607 px; the texture
     * view gets the given width, and horizontalMove is used as its gravity.
     */
    public void setGlViewSize(int width, int horizontalMove) {
        int parentWidth = DeviceUtils.getScreenWidth(context);
        int parentHeight = (parentWidth * 9) / 16;
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) videoContainer
                .getLayoutParams();
        rootParams.width = parentWidth;
        rootParams.height = parentHeight;
        videoContainer.setLayoutParams(rootParams);
        LayoutParams surfaceViewParams = (LayoutParams) glView.getLayoutParams();
        surfaceViewParams.gravity = horizontalMove;
        surfaceViewParams.width = width;
        glView.setLayoutParams(surfaceViewParams);
    }

    @Override
    public void onPlayerSeeked(PlaybackController player, boolean exact) {
        if (listener != null) {
            listener.onPlayerSeeked(player, exact);
        }
    }

    @Override
    public void onPlaybackPaused(PlaybackController player) {
        if (listener != null) {
            listener.onPlaybackPaused(player);
        }
    }

    /**
     * The exporter's paused event is reported to the listener as onExportCancelled.
     */
    @Override
    public void onPaused(MediaExporter exporter) {
        if (listener != null) {
            listener.onExportCancelled(exporter);
        }
    }

    /**
     * The exporter's stopped event returns to NLE mode 0, stops the player and exporter, resets
     * playback and is reported as onExportComplete.
     */
    @Override
    public void onStopped(MediaExporter exporter) {
        NLEConfig.setNLEMode(0);

        player.stopPlayback();
        this.exporter.stop();
        resetPlayback();

        ignoreFinish = false;

        if (listener != null) {
            listener.onExportComplete(exporter);
        }
    }

    /**
     * Same bottom-centre scaling as setGLESViewAnimation, but the factor is controllerHeight over
     * the view height, so 300 over 600 gives 0.5.
     */
    public void animateGlScale(boolean isEnter, int controllerHeight) {
        if (null == glView) {
            return;
        }
        int width = glView.getWidth();
        int videoHeight = glView.getHeight();
        float factor = controllerHeight * 1.0f / videoHeight;
        glView.setPivotX(width / 2);
        glView.setPivotY(videoHeight);
        ObjectAnimator animator;
        if (isEnter) {
            PropertyValuesHolder propertyValuesHolderX = PropertyValuesHolder.ofFloat("scaleX",
                    1.0f, factor);
            PropertyValuesHolder propertyValuesHolderY = PropertyValuesHolder.ofFloat("scaleY",
                    1.0f, factor);
            animator = ObjectAnimator.ofPropertyValuesHolder(glView, propertyValuesHolderX, propertyValuesHolderY);
        } else {
            PropertyValuesHolder propertyValuesHolderX = PropertyValuesHolder.ofFloat("scaleX",
                    factor, 1.0f);
            PropertyValuesHolder propertyValuesHolderY = PropertyValuesHolder.ofFloat("scaleY",
                    factor, 1.0f);
            animator = ObjectAnimator.ofPropertyValuesHolder(glView, propertyValuesHolderX, propertyValuesHolderY);
        }
        animator.setDuration(300);
        animator.start();
    }

    public void setLogoMode(boolean isEnable, final String outputPath) {
        ignoreFinish = false;
        logoMode = isEnable;
        // The stored user name defaults to Guest; the logo clip is added only when "Guest" ends
        // with that name.
        if (logoMode) {
            String resPath = StorageUtils.getSubDirectory("Resource").append("other").
                    append(File.separator).append("logo.mp4").toString();
            if ("Guest".endsWith(PreferenceStore.getString("user_name", "Guest"))) {
                NLEClipManager.getInstance().addClip(resPath, 1).setTag("vlogit-logo");
            }
            // Without an output path only the flags and the clip change, and no export is started.
            if (!TextUtils.isEmpty(outputPath)) {
                Size size = ClipUtils.getDefaultResolution();
                NLEConfig.setRenderWidth(size.getWidth());
                NLEConfig.setRenderHeight(size.getHeight());
                // Export setup waits for the player's ready seek, then for the render signal, and
                // then moves to the UI thread, which needs context to be an Activity.
                player.prepare(new PlaybackController.StateListener() {
                    @Override
                    public void onStateChanged(boolean inSeeking, boolean ready) {
                        if (inSeeking && ready) {
                            RenderManager.getInstance().awaitSignal();
                            // 释放所有可释放的硬解解码器，但不将当前硬解结束
                            NLEInterface.releaseMediacodecClipsExceptIt(null);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    restartPending = false;
                                    // The mask starts with a zero margin, covering the full width,
                                    // and onProgress moves its start edge as the export advances.
                                    maskView.setVisibility(View.VISIBLE);
                                    progressOverlay.setVisibility(View.VISIBLE);
                                    setMaskViewLayoutParams(0);
                                    for (View item : hiddenViews) {
                                        item.setVisibility(View.GONE);
                                    }
                                    player.seekAndRefresh(0, true);
                                    if (exporter != null) {
                                        NLEInterface.setReleaseCodec(true);
                                        RenderManager.getInstance().setRunning(true);
                                        // The listener is set before start so the start and
                                        // progress events come back to this view.
                                        exporter.setListener(MediaView.this);
                                        exporter.setVideoSize(NLEConfig.getRenderWidth(), NLEConfig.getRenderHeight());
                                        exporter.setOutputPath(outputPath);
                                        try {
                                            // A failure to start leaves logo mode; its
                                            // cancelExport stops the exporter, so onStopped tells
                                            // the listener (onExportComplete, the failure call).
                                            exporter.start();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            setLogoMode(false, null);
                                            return;
                                        }
                                        // The exporter and the player are both paused right after
                                        // a successful start.
                                        exporter.pause();
                                    }
                                    player.pausePlayback();
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Leaving logo mode cancels the export, turns codec release and the render manager off
            // and restores the mask, overlay and hidden views.
            cancelExport();
            NLEInterface.setReleaseCodec(false);
            RenderManager.getInstance().setRunning(false);
            maskView.setVisibility(View.INVISIBLE);
            progressOverlay.setVisibility(View.GONE);
            for (View item : hiddenViews) {
                item.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The exporter is stopped from inside the player's state listener, after a ready seek and the
     * render signal, not at once on the calling thread.
     */
    public void cancelExport() {
        player.prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean inSeeking, boolean ready) {
                if (inSeeking && ready) {
                    RenderManager.getInstance().awaitSignal();
                    exporter.stop();
                }
            }
        });
    }

    /**
     * The frame is grabbed on the caller's thread and written as a PNG on a new thread, so the
     * callbacks run on that thread; without a texture view or a frame nothing is written and
     * neither callback is called.
     */
    public void saveCurrentFrame(final String pathName, final SaveCallback callback) {
        if (glView != null) {
            player.stopPlayback();
            controller.setPlayImageResource(false);

            final Bitmap bitmap = glView.getCurrentFrame();
            if (bitmap != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BufferedOutputStream bos = null;
                        try {
                            bos = new BufferedOutputStream(new FileOutputStream(pathName));
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            // The bitmap is recycled only after a successful compress; if opening
                            // the file fails it is left to the caller's memory.
                            bitmap.recycle();
                            if (callback != null) {
                                callback.onSaved(pathName);
                            }
                        } catch (FileNotFoundException e) {
                            if (callback != null) {
                                callback.onSaveFailed("file not found");
                            }
                        } finally {
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                    // A failed close reports onSaveFailed even when onSaved has
                                    // already been called.
                                    if (callback != null) {
                                        callback.onSaveFailed("io exception");
                                    }
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    public void playClip(final NLEClip clip, final int mode, final long startPos) {
        if (clip != null) {
            // The prepare listener switches to multiple mode with the clip's duration and position
            // and seeks to position plus startPos, so 5000000 plus 1000000 seeks to 6000000.
            clipLoading = true;
            player.prepare(new PlaybackController.StateListener() {
                @Override
                public void onStateChanged(boolean inSeeking, boolean ready) {
                    if (inSeeking && ready) {
                        NLEConfig.setNLEMode(mode);
                        NLEConfig.setCurrentEditClip(clip);
                        // 移动到开始位置
                        long length = clip.getDuration();
                        long pos = clip.getPosition();
                        player.setMode(PlaybackController.MODE_MULTIPLE);
                        player.setClipLength(length);
                        player.setTimeOffset(pos);
                        player.seekAndRefresh(pos + startPos, true);
                        synchronized (clipLock) {
                            clipLoading = false;
                            clipLock.notifyAll();
                        }
                    }
                }
            });
            synchronized (clipLock) {
                // The flag is cleared after one wait of up to 300 ms, so the caller moves on even
                // if the listener has not run yet.
                while (clipLoading) {
                    try {
                        clipLock.wait(300);
                        clipLoading = false;
                    } catch (InterruptedException e) {
                        clipLoading = false;
                    }
                }
            }
        } else {
            // A null clip returns to NLE mode 0 and single-clip mode at once, without a seek.
            NLEConfig.setNLEMode(0);
            player.setMode(PlaybackController.MODE_SINGLE);
        }
        player.setRunning(false);
        controller.setPlayImageResource(false);
    }

    /**
     * Needs a non-null clip; the length is reset to the whole timeline and the view seeks to the
     * clip's start with the player stopped.
     */
    public void seekToClip(NLEClip clip) {
        // 回复全片播放
        NLEConfig.setNLEMode(0);
        player.setMode(PlaybackController.MODE_SINGLE);
        // 移动到开始位置并显示
        player.setClipLength(player.getTotalDuration());
        long pos = clip.getPosition();
        player.setTimeOffset(pos);
        player.seekAndRefresh(pos, true);

        player.setRunning(false);
        controller.setPlayImageResource(false);
    }

    /**
     * 添加全屏或导出时需要隐藏的视图
     */
    public void addHiddenViews(View... views) {
        for (View v : views) {
            addHiddenView(v);
        }
    }

    /**
     * 添加全屏或导出时需要隐藏的视图
     */
    public void addHiddenView(View view) {
        if (view != null && !hiddenViews.contains(view)) {
            hiddenViews.add(view);
        }
    }

    @Override
    public void onPlayerUpdate(PlaybackController player, boolean toFF) {
        // The bar is not updated while trimming; the position is capped at the total, so 30 s of
        // 120 s gives a ratio of 0.25 and a bar value of 250 out of 1000.
        if (player != null && controller != null && !trimEnabled) {
            long posNow = player.getAudioTime();
            long total = player.getTotalDuration();
            if (posNow >= total) {
                posNow = total;
            }
            float ratio = (float) posNow / total;
            controller.setProgressTime(posNow, total);
            controller.setProgress((int) (ratio * 1000));
        }

        if (listener != null) {
            listener.onPlayerUpdate(player, toFF);
        }
        // This is where a rewind flagged by resetPlayback or onCompleted happens, once the render
        // manager reports running.
        if (RenderManager.getInstance().isRunning() && restartPending) {
            RenderManager.getInstance().setRunning(false);
            player.seekAndRefresh(0, true);
            controller.setPlayImageResource(false);
            restartPending = false;
        }
    }

    @Override
    public void onPlaybackProgress(PlaybackController player, float percent) {
        if (player != null && controller != null) {
            long posNow = player.getAudioTime();
            long total = player.getTotalDuration();
            controller.setProgressTime(posNow, total);
            // The fraction is scaled to the bar's 0..1000 range, so 0.25 gives 250.
            controller.setProgress((int) (1000 * percent));
        }
        if (listener != null) {
            listener.onPlaybackProgress(player, percent);
        }
    }

    @Override
    public void onPlaybackStarted(PlaybackController player) {
        if (listener != null) {
            listener.onPlaybackStarted(player);
        }
    }

    @Override
    public void onProgress(MediaExporter exporter, int percent) {
        // The same integer percent moves the mask edge and the overlay before the listener is
        // told.
        setMaskViewLayoutParams(percent);
        progressOverlay.setProgressRatio(percent);
        if (listener != null) {
            listener.onExportProgress(exporter, percent);
        }
    }

    @Override
    public void onResumed(MediaExporter exporter) {
        NLEConfig.setNLEMode(0);

        // Set by stopPlayback in logo mode; in that case only the NLE mode is reset and the
        // listener hears nothing.
        if (ignoreFinish) {
            return;
        }

        resetPlayback();
        if (listener != null) {
            listener.onExportStart(exporter);
        }
    }

    /**
     * Playback events are passed on from PlaybackCallback; exporter events arrive under different
     * names: completed as onExportAborted, paused as onExportCancelled, resumed as onExportStart
     * and stopped as onExportComplete.
     */
    public interface MediaViewListener {
        void onPlayerUpdate(PlaybackController player, boolean toFF);

        void onPlaybackStarted(PlaybackController player);

        void onPlaybackPaused(PlaybackController player);

        void onPlaybackProgress(PlaybackController player, float percent);

        void onPlaybackCompleted(PlaybackController player);

        void onPlayerSeeked(PlaybackController player, boolean exact);

        void onExportComplete(MediaExporter exporter);

        void onExportStart(MediaExporter exporter);

        void onExportProgress(MediaExporter exporter, int percent);

        void onExportAborted(MediaExporter exporter);

        void onExportCancelled(MediaExporter exporter);

        void onLogoModeChanged(boolean isLogoMode);

        void onControllerShown(MediaController controller);

        void onControllerHidden(MediaController controller);

        void onControllerProgress(MediaController controller, float percent);
    }

    /**
     * Called on the worker thread that saveCurrentFrame starts, not on the UI thread.
     */
    public interface SaveCallback {
        void onSaved(String path);

        void onSaveFailed(String reason);
    }

    /**
     * A listener whose methods all do nothing, so a host can subclass it and override only the
     * events it needs.
     */
    public static class EmptyMediaViewListener implements MediaViewListener {
        @Override
        public void onPlayerUpdate(PlaybackController player, boolean toFF) {
        }

        @Override
        public void onPlaybackStarted(PlaybackController player) {
        }

        @Override
        public void onPlaybackPaused(PlaybackController player) {
        }

        @Override
        public void onPlaybackProgress(PlaybackController player, float percent) {
        }

        @Override
        public void onPlaybackCompleted(PlaybackController player) {
        }

        @Override
        public void onPlayerSeeked(PlaybackController player, boolean exact) {
        }

        @Override
        public void onExportComplete(MediaExporter exporter) {
        }

        @Override
        public void onExportStart(MediaExporter exporter) {
        }

        @Override
        public void onExportProgress(MediaExporter exporter, int percent) {
        }

        @Override
        public void onExportAborted(MediaExporter exporter) {
        }

        @Override
        public void onExportCancelled(MediaExporter exporter) {
        }

        @Override
        public void onLogoModeChanged(boolean isLogoMode) {
        }

        @Override
        public void onControllerShown(MediaController controller) {
        }

        @Override
        public void onControllerHidden(MediaController controller) {
        }

        @Override
        public void onControllerProgress(MediaController controller, float percent) {
        }
    }
}
