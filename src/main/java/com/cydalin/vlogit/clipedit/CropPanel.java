/*
 * Edits the crop (position and scale) of a video-track clip, with an optional Ken Burns mode that
 * keeps a separate start crop and end crop. loadData snapshots the clip's crop fields, then
 * loadFrames shows a loading dialog, prepares the player and extracts the start and end frames on
 * a worker thread, posting 1536 to the activity handler on success or 1537 on failure or cancel.
 * setupGallery builds a one- or two-item gallery of ClipCropView items that write every crop
 * change straight into the clip through setCropState. Touching an item seeks the player to that
 * end of the clip on a separate thread, which reports back through the panel's handler. revert
 * writes the snapshot back, and release stops loading, recycles the frames and drops pending
 * messages.
 */
package com.cydalin.vlogit.clipedit;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cydalin.fmglib.extractor.FrameExtractor;
import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ClipEditActivity;
import com.cydalin.vlogit.adapter.BaseListAdapter;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.GalleryPresenter;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.ui.GalleryLayoutManager;
import com.cydalin.vlogit.ui.SpacingItemDecoration;
import com.cydalin.vlogit.util.BitmapUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.view.ClipCropView;
import com.cydalin.vlogit.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class CropPanel extends BaseClipPanel {
    /**
     * 控件区.
     */
    TextView instructionText;
    private RecyclerView cropRecycler;
    SwitchCompat kenBurnsSwitch;
    /**
     * 业务数据区.
     */
    private List<String> tabKeys;
    private CropPanel.CropAdapter adapter;

    private boolean kenBurns = false;
    /**
     * Index of the gallery item currently selected: 0 is the start crop and 1 the end crop. Set by
     * onItemSelected, reset to 0 in loadData and when Ken Burns is switched off; only the selected
     * item accepts crop touches.
     */
    int selectedIndex;
    /**
     * Pixel size of each gallery item (270 x 152 dp), also used as the sampling target when
     * decoding an image clip.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Player positions of the first and last frames, computed by the loadFrames worker;
     * PlaybackSyncTask seeks to one of them depending on the touched item.
     */
    long startPos;
    long endPos;

    NLEClip clip;
    /**
     * Rotation reported by the frame extractor for video clips, added to the clip angle when
     * frames are drawn; image clips leave it untouched.
     */
    private int rotation;

    /**
     * Plain (non-Ken Burns) crop as it was when the panel opened.
     */
    private float posX;
    private float posY;
    private float scale;

    /**
     * Ken Burns start crop as it was when the panel opened.
     */
    private float startScale;
    private float startNormalX;
    private float startNormalY;

    /**
     * Ken Burns end crop as it was when the panel opened; revert writes it back in both modes.
     */
    private float endScale;
    private float endNormalX;
    private float endNormalY;

    /**
     * For image clips both fields point at the same decoded bitmap.
     */
    private Bitmap startBitmap;
    private Bitmap endBitmap;

    private FrameExtractor frameExtractor = new FrameExtractor();
    private LoadingDialog loadingDialog;

    /**
     * Worker started by loadFrames; interrupted and joined by cancelLoading and by the dialog's
     * cancel listener.
     */
    private Thread seekThread;
    /**
     * True only while a dialog opened by handler message 1 is up, so dismissLoading leaves the
     * loadFrames dialog alone.
     */
    private boolean loadingShown = false;
    /**
     * Position of the last seek made by PlaybackSyncTask; -1 means none yet, which forces the
     * first touch to seek.
     */
    long lastSeekPos;

    public CropPanel(ClipEditActivity activity, MediaClip clip, int layoutId, ViewGroup container) {
        super(activity, clip, layoutId, container);
    }

    /**
     * Pauses and returns the player to the clip position. Does nothing once release has cleared
     * activity.
     */
    private void pausePlayback() {
        if (activity != null) {
            activity.getMediaView().pausePlayback();
            activity.getMediaView().getMediaPlayer().seekAndRefresh(clip.getPosition(), true);
        }
    }

    /**
     * The isRecycled check on endBitmap keeps a bitmap shared with startBitmap (image clips) from
     * being recycled a second time after startBitmap has already recycled it.
     */
    private void recycleBitmaps() {
        if (startBitmap != null && !startBitmap.isRecycled()) {
            startBitmap.recycle();
            startBitmap = null;
        }
        if (endBitmap != null && !endBitmap.isRecycled()) {
            endBitmap.recycle();
            endBitmap = null;
        }
    }

    /**
     * Closes the dialog, then interrupts the worker and waits at most one second for it so the
     * calling thread is not blocked indefinitely; the reference is dropped even if the worker is
     * still running.
     */
    private void cancelLoading() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        if (seekThread != null && seekThread.isAlive()) {
            seekThread.interrupt();
            try {
                seekThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        seekThread = null;
    }

    /**
     * Must run after clip, viewWidth and viewHeight are set in loadData, because the worker reads
     * them.
     */
    private void loadFrames() {
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.setMessage(R.string.loading);
        // Cancelling the dialog stops the worker the same way cancelLoading does and then posts
        // 1537 to the activity handler.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (seekThread != null && seekThread.isAlive()) {
                    seekThread.interrupt();
                    try {
                        seekThread.join(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                seekThread = null;
                activity.getHandler().sendEmptyMessage(1537);
            }
        });
        loadingDialog.show();

        // The data source is set on every call because the worker's finally block releases the
        // extractor when it ends.
        frameExtractor.setDataSource(clip.getPath());
        activity.getMediaView().getMediaPlayer().prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean playbackClip, boolean curMediaExist) {
                // The worker is started only when the player reports both flags true; otherwise no
                // frames are loaded and the dialog stays up.
                if (playbackClip && curMediaExist) {
                    RenderManager.getInstance().awaitSignal();
                    seekThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long startTime = clip.getStartTime();
                                // End of the usable range: the earlier of the clip end and the
                                // video duration, minus 160000. Example: end 5,000,000 and
                                // duration 4,000,000 give 3,840,000.
                                long endTime = Math.min(clip.getEndTime(), clip.getVideoDuration()) - 160000;
                                if (clip.getType() == NLEType.CLIP_TYPE_VIDEO) {
                                    long importStart = clip.getImportStartTime();
                                    frameExtractor.setOutputSize(clip.getWidth(), clip.getHeight());
                                    // The first frame fetched at the start time is recycled at
                                    // once; startBitmap comes from a second fetch at the same
                                    // time.
                                    Bitmap osBitmap = frameExtractor.getFrameAt(startTime + importStart);
                                    if (osBitmap != null && !osBitmap.isRecycled()) {
                                        osBitmap.recycle();
                                    }
                                    startBitmap = frameExtractor.getFrameAt(startTime + importStart);
                                    // Keeps the end frame inside the source once the import offset
                                    // is added. Example: importStart 1,000,000 with endTime
                                    // 3,840,000 and duration 4,000,000 gives 4,840,000, so endTime
                                    // becomes 4,000,000 - 160,000 - 1,000,000 = 2,840,000 and the
                                    // frame is taken at 3,840,000.
                                    if (endTime + importStart > clip.getVideoDuration()) {
                                        endTime = clip.getVideoDuration() - 160000 - importStart;
                                    }
                                    endBitmap = frameExtractor.getFrameAt(endTime + importStart);
                                    rotation = frameExtractor.getRotation();
                                } else {
                                    // Image clips decode one bitmap sampled to the item size and
                                    // use it for both ends.
                                    startBitmap = endBitmap = BitmapUtils.decodeSampledFile(clip.getPath(), Bitmap.Config.ARGB_8888,
                                            viewWidth, viewHeight);
                                }
                                startPos = clip.getPosition();
                                // Converts the clip's source length to player time through the
                                // speed. Example: position 10,000,000, startTime 0, endTime
                                // 3,840,000 and speed 2 give 10,000,000 + 1,920,000 - 160,000 =
                                // 11,760,000.
                                endPos = startPos + (long) ((endTime - startTime) / clip.getSpeed()) - 160000;
                                activity.getHandler().sendEmptyMessage(1536);
                            } catch (Exception e) {
                                Log.e("CropPanel", e.toString());
                                // Hiding the panel releases it, which also closes the dialog.
                                if (!Thread.currentThread().isInterrupted()) {
                                    activity.getHandler().sendEmptyMessage(1537);
                                }
                            } finally {
                                // Runs on success, error and interrupt alike, so the extractor is
                                // released after every load attempt.
                                frameExtractor.release();
                            }
                        }
                    });
                    seekThread.start();
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // The clip is looked up on the video track by the MediaClip's label; a missing clip fails
        // initialization with an exception.
        clip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, clipData.getLabel());
        if (clip == null) {
            throw new RuntimeException("get current clip content is null");
        }
        activity.getMediaView().getMediaPlayer().seekAndRefresh(clip.getPosition(), true);
        activity.setVideoVisible(true);

        // Snapshot of the clip's crop state when the panel opened. revert writes these fields back
        // to the clip.
        kenBurns = clip.isKenBurns();
        scale = clip.getScale();
        posX = clip.getX();
        posY = clip.getY();
        startNormalX = clip.getStartNormalX();
        startNormalY = clip.getStartNormalY();
        endNormalX = clip.getEndNormalX();
        endNormalY = clip.getEndNormalY();
        startScale = clip.getStartScale();
        endScale = clip.getEndScale();
        // initialize calls loadData before bindListeners, so setting the switch here fires no
        // listener.
        kenBurnsSwitch.setChecked(kenBurns);
        selectedIndex = 0;
        viewWidth = DeviceUtils.dpToPx(activity, 270);
        viewHeight = DeviceUtils.dpToPx(activity, 152);

        lastSeekPos = -1;
        // Frames from an earlier load are recycled before the new load replaces the fields.
        recycleBitmaps();
        loadFrames();
    }

    @Override
    protected void bindListeners() {
        kenBurnsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores switch changes until setupGallery has created tabKeys and the adapter.
                if (null == tabKeys) {
                    return;
                }
                // The mode is written into the clip immediately so the player preview and
                // setCropState follow it.
                clip.setKenBurns(isChecked);
                instructionText.setText(isChecked ? R.string.crop_start : R.string.crop_tip);
                if (isChecked) {
                    // Adds the end-crop item only when it is missing, so repeated toggles never
                    // add a third item.
                    if (tabKeys.size() == 1) {
                        tabKeys.add("1");
                    }
                } else {
                    // Scrolls back to the start item first, then removes the end item and selects
                    // the start.
                    cropRecycler.smoothScrollToPosition(0);
                    if (tabKeys.size() == 2) {
                        tabKeys.remove(1);
                        selectedIndex = 0;
                    }
                }
                activity.refreshPlayer();
                adapter.notifyDataSetChanged();
            }

        });
    }

    @Override
    protected void findViews() {
        instructionText = (TextView) findView(R.id.instruction);
        cropRecycler = (RecyclerView) findView(R.id.crop_view_recycler);
        kenBurnsSwitch = (SwitchCompat) findView(R.id.crop_switch);
        // The Handler is bound to the looper of the thread running findViews; PlaybackSyncTask
        // posts to it from its own thread so that view work happens here.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 0 scrolls to the item in arg1 if it is not already selected, turning
                    // scroll notification on so the selection listener updates selectedIndex.
                    case 0:
                        int index = msg.arg1;
                        if (selectedIndex != index) {
                            ((GalleryLayoutManager) cropRecycler.getLayoutManager()).setNotifyOnScroll(true);
                            cropRecycler.smoothScrollToPosition(index);
                        }
                        break;
                    // Message 1 opens a loading dialog and marks it with loadingShown so
                    // dismissLoading can close it.
                    case 1:
                        loadingShown = true;
                        loadingDialog = new LoadingDialog(activity);
                        loadingDialog.setMessage(R.string.loading);
                        loadingDialog.show();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    Handler handler;

    /**
     * Builds the gallery from the Ken Burns state read in loadData: item "0" is the start crop and
     * item "1", present only in Ken Burns mode, is the end crop. Also closes the dialog opened by
     * loadFrames.
     */
    public void setupGallery() {
        GalleryLayoutManager manager = new GalleryLayoutManager(0);
        manager.setNotifyOnScroll(false);
        manager.attachToRecyclerView(cropRecycler, 0);
        cropRecycler.addItemDecoration(new SpacingItemDecoration(DeviceUtils.dpToPx(activity, 4)));

        manager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView recyclerView, View view, int position) {
                ((GalleryLayoutManager) cropRecycler.getLayoutManager()).setNotifyOnScroll(false);
                selectedIndex = position;
            }
        });
        tabKeys = new ArrayList<>(2);
        tabKeys.add("0");
        if (kenBurns) {
            tabKeys.add("1");
        }
        adapter = new CropAdapter(activity, tabKeys);
        cropRecycler.setAdapter(adapter);

        instructionText.setText(kenBurns ? R.string.crop_start : R.string.crop_tip);

        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Closes only a dialog opened by handler message 1; does nothing if loadingShown is false.
     */
    public void dismissLoading() {
        if (loadingShown) {
            if (null != loadingDialog) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            loadingShown = false;
        }
    }

    @Override
    public void confirm() {
        pausePlayback();
        if (activity != null) {
            GalleryPresenter presenter = activity.getGalleryPresenter();
            if (presenter != null) {
                presenter.refresh();
            }
        }
    }

    @Override
    public void release() {
        // Assumes every child of the recycler is a ClipCropView, which holds because
        // onCreateViewHolder creates only those.
        for (int i = 0; i < cropRecycler.getChildCount(); i++) {
            ((ClipCropView) cropRecycler.getChildAt(i)).release();
        }
        // The worker is stopped before recycleBitmaps so it is less likely to assign a new frame
        // after the fields are cleared.
        cancelLoading();
        recycleBitmaps();
        // Drops pending messages so none runs after activity is cleared.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // PlaybackSyncTask reads this field and skips sending when it is null.
            handler = null;
        }
        super.release();
    }

    @Override
    public void revert() {
        // Stops any running load before restoring the snapshot.
        cancelLoading();
        // The mode is restored first because setCropState picks the start-crop fields from the
        // clip's current mode.
        clip.setKenBurns(kenBurns);
        if (kenBurns) {
            setCropState(startNormalX, startNormalY, startScale, 0);
        } else {
            setCropState(posX, posY, scale, 0);
        }
        // The end crop is written back in both modes.
        setCropState(endNormalX, endNormalY, endScale, 1);
        pausePlayback();
    }

    /**
     * Index 0 writes the start crop into the Ken Burns start fields or the plain fields depending
     * on the clip's current mode; any other index writes the end fields. Each call refreshes the
     * player, so revert refreshes twice.
     */
    private void setCropState(float x, float y, float scale, int index) {
        if (index == 0) {
            if (clip.isKenBurns()) {
                clip.setStartNormalX(x);
                clip.setStartNormalY(y);
                clip.setStartScale(scale);
            } else {
                clip.setX(x);
                clip.setY(y);
                clip.setScale(scale);
            }
        } else {
            clip.setEndNormalX(x);
            clip.setEndNormalY(y);
            clip.setEndScale(scale);
        }

        activity.refreshPlayer();
    }

    /**
     * Binds each tab key to a ClipCropView showing the start or end frame with the matching crop
     * from the clip; item "0" uses the start frame and anything else the end frame.
     */
    class CropAdapter extends BaseListAdapter<String> {

        public CropAdapter(Context context, List<String> data) {
            super(context, data);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CropViewHolder cropViewHolder = (CropViewHolder) holder;
            if ("0".equals(items.get(position))) {
                if (clip.isKenBurns()) {
                    // Drawn angle is the clip angle plus the extractor rotation, so a video frame
                    // is shown with the clip's own rotation applied.
                    cropViewHolder.getCropView().setCropData(startBitmap, viewWidth, viewHeight, clip.getStartScale(),
                            clip.getStartNormalX(), clip.getStartNormalY(), clip.getAngle() + rotation);
                } else {
                    cropViewHolder.getCropView().setCropData(startBitmap, viewWidth, viewHeight, clip.getScale(),
                            clip.getX(), clip.getY(), clip.getAngle() + rotation);
                }
            } else {
                cropViewHolder.getCropView().setCropData(endBitmap, viewWidth, viewHeight, clip.getEndScale(),
                        clip.getEndNormalX(), clip.getEndNormalY(), clip.getAngle() + rotation);
            }
            cropViewHolder.bindTouch(position);
            cropViewHolder.bindCropListener(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ClipCropView cropView = new ClipCropView(activity);
            cropView.setBackgroundColor(ContextCompat.getColor(activity, R.color.layerTextColor));
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
            // The MATCH_PARENT values are replaced with the fixed item size, so every item is
            // viewWidth x viewHeight.
            layoutParams.width = viewWidth;
            layoutParams.height = viewHeight;
            cropView.setLayoutParams(layoutParams);
            return new CropViewHolder(cropView);
        }

        class CropViewHolder extends RecyclerView.ViewHolder {

            public CropViewHolder(View itemView) {
                super(itemView);
            }

            public ClipCropView getCropView() {
                return (ClipCropView) itemView;
            }

            public void bindTouch(final int itemPosition) {
                itemView.setOnTouchListener(new CropTouchListener(this, itemPosition));
            }

            public void bindCropListener(final int itemPosition) {
                ((ClipCropView) itemView).setClipCropListener(new ClipCropView.OnCropChangeListener() {
                    @Override
                    public void onCropChanged(float scale, float x, float y) {
                        // Each crop change goes straight into the clip through setCropState, using
                        // the item position as the start/end index.
                        setCropState(x, y, scale, itemPosition);
                    }
                });
            }

            class CropTouchListener implements View.OnTouchListener {

                final CropViewHolder holder;
                final int position;

                CropTouchListener(CropViewHolder holder, int position) {
                    this.holder = holder;
                    this.position = position;
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves every event to the view's own touch handling; this
                    // listener only reacts alongside it.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // On release the player is paused, the hint matches the touched item, and
                        // the seek runs on a new thread.
                        activity.getMediaView().pausePlayback();
                        instructionText.setText(kenBurnsSwitch.isChecked() ?
                                position == 0 ? R.string.crop_start :
                                        R.string.crop_end : R.string.crop_tip);
                        new Thread(new PlaybackSyncTask(this)).start();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ClipCropView) holder.itemView).setEnableTouch(selectedIndex == position);
                    }
                    return false;
                }

                class PlaybackSyncTask implements Runnable {

                    final CropTouchListener touchListener;

                    PlaybackSyncTask(CropTouchListener touchListener) {
                        this.touchListener = touchListener;
                    }

                    @Override
                    public void run() {
                        // handler and activity are copied into locals because release may clear
                        // the fields on another thread while this runs; the null checks use the
                        // copies.
                        Handler handler = CropPanel.this.handler;
                        ClipEditActivity activity = CropPanel.this.activity;
                        if (activity == null) {
                            return;
                        }
                        // Adds the clip position so videoTime is on the same timeline as startPos
                        // and endPos.
                        long videoTime = activity.getMediaView().getMediaPlayer().getVideoTime() + clip.getPosition();
                        if (touchListener.position == 0) {
                            // Skips the seek when the last seek was already to startPos and
                            // playback is within 160000 after it. Example: startPos 10,000,000 and
                            // videoTime 10,100,000 skip; 10,200,000 seeks again.
                            if (lastSeekPos != startPos || videoTime > startPos + 160000) {
                                lastSeekPos = startPos;
                                if (handler != null) {
                                    int selectedIndex = CropPanel.this.selectedIndex;
                                    if (selectedIndex != touchListener.position) {
                                        // Shows a loading dialog only when switching to the other
                                        // item.
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                                activity.getMediaView().getMediaPlayer().seekAndRefresh(lastSeekPos, true);
                            }
                        } else {
                            // Mirror of the start case: skips when the last seek was to endPos and
                            // playback is no more than 160000 before it.
                            if (lastSeekPos != endPos || videoTime < endPos - 160000) {
                                lastSeekPos = endPos;
                                if (handler != null) {
                                    int selectedIndex = CropPanel.this.selectedIndex;
                                    if (selectedIndex != touchListener.position) {
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                                activity.getMediaView().getMediaPlayer().seekAndRefresh(lastSeekPos, true);
                            }
                        }
                        if (handler != null) {
                            // Message 0 asks the handler thread to scroll the gallery to the
                            // touched item.
                            Message msg = handler.obtainMessage(0);
                            msg.arg1 = touchListener.position;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    }
}
