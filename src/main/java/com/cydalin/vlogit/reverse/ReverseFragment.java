/*
 * Panel that reverses the selected timeline clip. A tap on the icon or label does one of three
 * things: it swaps in a reversed file that is ready, cancels a running task, or starts a new task
 * after a 500 ms delay posted on the header view. ReverseManager holds per-clip state and runs
 * tasks. Its listener callbacks update the progress text and overlay, swap in the result when a
 * task finishes, or reset the UI on failure. Leaving through back or release cancels the current
 * task and swaps every reversed clip back to its original.
 */
package com.cydalin.vlogit.reverse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.error.SampleException;
import app.media.error.SeekException;

import com.cydalin.business.reverse.NotEnoughStorageException;
import com.cydalin.business.reverse.ReverseTask;
import com.cydalin.common.view.ToastUtils;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.ClipListPresenter;
import com.cydalin.vlogit.editor.panel.BasePanel;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEInterface;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.view.ProgressView;

import java.io.IOException;

/**
 * 倒放界面。
 */
public class ReverseFragment extends BasePanel implements View.OnClickListener {

    /** 异步的倒放任务。 */
    private class ReverseRunnable implements Runnable {
        /**
         * Set just before each delayed post. A single runnable instance is reused, so
         * removeCallbacks(task) removes any pending start.
         */
        private ClipEntry entry;

        @Override
        public void run() {
            startReverse(entry);
        }
    }

    /** 主导 activity。 */
    private final MainActivity mainActivity;

    /** 倒放管理器。编辑器和倒放模块的中间协调者。 */
    private final ReverseManager manager;

    /** 倒放时隐藏的头部 view。 */
    private ViewGroup header;

    /**
     * Set by release and checked both on tap and when the delayed task runs, so a start posted
     * before release does nothing.
     */
    private boolean stopped = false;

    /** 延迟执行的倒放任务。 */
    private final ReverseRunnable task = new ReverseRunnable();

    /** 图片。 */
    private ImageView icon;

    /** 文案。 */
    private TextView label;

    /** 进度条文案。 */
    private TextView progressHint;

    /** 图片倒放提示。 */
    private TextView errorHint;

    /** 进度条。 */
    private ProgressView progressView;

    /** 进度条的父容器。 */
    private FrameLayout progressParent;

    /**
     * 构造器。
     * @param activity 主导 activity。
     * @param clip 片段。
     * @param root 父级容器。
     */
    public ReverseFragment(MainActivity activity, MediaClip clip, RelativeLayout root) {
        super(activity, clip, root, R.layout.fragment_reverse);
        mainActivity = activity;
        manager = new ReverseManager(activity.getProjectPath());
    }

    @Override
    protected void bindListeners() {
        // icon and label must already be assigned by findViews, or these calls throw
        // NullPointerException.
        super.bindListeners();
        icon.setOnClickListener(this);
        label.setOnClickListener(this);
    }

    @Override
    protected void findViews() {
        super.findViews();

        icon = (ImageView) container.findViewById(R.id.iv_reverse);
        label = (TextView) container.findViewById(R.id.tv_reverse);

        // header, progressHint and errorHint must be assigned before loadSelectedClip below, which
        // touches errorHint and progressHint.
        header = (ViewGroup) findViewById(R.id.header);
        progressHint = (TextView) findViewById(R.id.tv_reverse_progress_hint);
        errorHint = (TextView) findViewById(R.id.tv_reverse_picture_err);

        setTitle(R.string.reverse);
        loadSelectedClip();
    }

    @Override
    public void loadSelectedClip() {
        int selectedIndex = mainActivity.getSelectedIndex();
        project = mainActivity.getSelectedClip();
        // addClip ignores an index that is already registered, so reselecting a clip keeps its
        // existing entry and reversed state.
        manager.addClip(project, selectedIndex);
        // Visibility is reset only when the selection changes; selecting the same clip again
        // leaves the current UI as it is.
        if (!manager.isCurrent(selectedIndex)) {
            manager.setCurrent(selectedIndex);
            // Looks up the clip by label in track 0. A type other than 1 shows the error hint in
            // place of the reverse controls.
            NLEClip clip = NLEClipManager.getInstance().getClip(0, project.getLabel());
            if (clip == null)
                throw new RuntimeException("get current clip content is null");

            // type 1: video clip
            if (clip.getType() == 1) {
                icon.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                errorHint.setVisibility(View.GONE);
            } else {
                errorHint.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            }

            progressHint.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        ClipEntry entry = manager.currentEntry();
        // With no running task, back closes the panel. With a running task, back cancels it and
        // keeps the panel open.
        if (entry == null || !manager.isInProgress(entry)) {
            release();
        } else {
            manager.cancelTask(entry);
            showReadyState();
        }
    }

    @Override
    public void release() {
        // stopped is set first so that a pending start bails out. Cancelling comes before
        // restoreOriginals restores the original clips. The timeline refreshes only when a clip was
        // actually swapped.
        stopped = true;
        manager.cancelCurrent();
        if (manager.restoreOriginals()) {
            mainActivity.refreshTimeline();
        }
        super.release();
    }

    /**
     * 确认退出倒放界面，并刷新片段列表。
     */
    @Override
    protected void confirm() {
        super.confirm();
        // The presenter may be null, in which case no refresh happens.
        ClipListPresenter presenter = mainActivity.getClipListController();
        if (presenter != null)
            presenter.refreshAdapter();
    }

    /**
     * 取消正在进行的倒放任务，并恢复界面。
     */
    public void cancelRunningTask() {
        ClipEntry entry = manager.currentEntry();
        if (entry != null && manager.isInProgress(entry)) {
            manager.cancelTask(entry);
            showReadyState();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_reverse:
            case R.id.tv_reverse: {
                onReverseTapped();
            } break;

            default: {
                super.onClick(v);
            }
        }
    }

    /**
     * 点击倒放图标。
     */
    private void onReverseTapped() {
        if (stopped)
            return;

        ClipEntry entry = manager.currentEntry();
        if (entry == null)
            return;

        // Drops any pending delayed start first. For example, a second tap within 500 ms finds the
        // entry already marked in progress, cancels it and shows the ready state, so no task
        // starts.
        header.removeCallbacks(task);
        // A ready file is swapped in. An idle entry starts reversing. A running entry is
        // cancelled.
        if (manager.isReady(entry)) {
            finishReverse(entry);
        } else if (!manager.isInProgress(entry)){
            showReversingState();
            // Marked before posting, so the state is already "in progress" during the 500 ms
            // before the task actually starts.
            manager.markInProgress(entry);
            task.entry = entry;
            header.postDelayed(task, 500);
        } else {
            manager.cancelTask(entry);
            showReadyState();
        }
    }

    /**
     * 倒放完成。切换。
     * @param entry 原始片段。
     */
    private void finishReverse(ClipEntry entry) {
        // swapClip toggles, so repeated taps on a ready entry alternate between the reversed and
        // the original clip.
        manager.swapClip(entry);
        mainActivity.startPlayback();
        mainActivity.setControllerEnabled(true);
        mainActivity.setTimelineMode(true);
        mainActivity.setMediaEnabled(true);
        mainActivity.refreshTimeline();
    }

    /**
     * 准备开始倒放状态时界面显示。
     */
    private void showReadyState() {
        setProgressVisible(false);
        mainActivity.setControllerEnabled(true);
        mainActivity.setTimelineMode(true);
        mainActivity.setMediaEnabled(true);
        mainActivity.refreshTimeline();
        header.setVisibility(View.VISIBLE);
        progressHint.setVisibility(View.INVISIBLE);
        icon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.reverse));
        label.setText(R.string.reverse_tip);
    }

    /**
     * 倒放中时界面显示。
     */
    private void showReversingState() {
        setProgressVisible(true);
        mainActivity.setTimelineMode(false);
        mainActivity.setMediaEnabled(false);
        header.setVisibility(View.GONE);
        progressHint.setText(R.string.reversing_now);
        progressHint.setVisibility(View.VISIBLE);
        icon.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.tap_close_selector));
        label.setText(android.R.string.cancel);
    }

    /**
     * 显示或移除覆盖在媒体画面上的进度条。
     * @param visible true - 显示，false - 移除。
     */
    private void setProgressVisible(boolean visible) {
        // Each show creates a new overlay the size of the media view and adds it to that view's
        // FrameLayout parent. Hiding removes only the most recently created overlay.
        if (visible) {
            progressView = new ProgressView(mainActivity);
            progressView.setFullColor(mainActivity.getResources().getColor(R.color.exportLayerColor));
            View target = mainActivity.getMediaView().getMediaView();
            progressParent = (FrameLayout) target.getParent();
            int width = target.getWidth();
            int height = target.getHeight();
            progressParent.addView(progressView, width, height);
        } else if (progressParent != null) {
            progressParent.removeView(progressView);
        }
    }

    /**
     * 启动一个新的倒放任务。
     * @param entry 被倒放的目标片段。
     */
    private void startReverse(final ClipEntry entry) {
        try {
            if (stopped)
                return;

            NLEInterface.releaseMediacodecClipsExceptIt(null);
            // The manager bumps its version counter before starting, and progress callbacks are
            // filtered by that version.
            manager.startReverse(entry, new ReverseTask.ReverseListener() {
                @Override
                public void onFinish(ReverseTask task) {
                    onReverseFinished(entry);
                }

                @Override
                public void onError(ReverseTask task, Exception e) {
                    onReverseError(entry, e);
                }

                @Override
                public void onProgress(ReverseTask task, int progress) {
                    onReverseProgress(entry, progress);
                }
            });
        } catch (IOException | SeekException e) {
            // Synchronous start failures take the same path as asynchronous errors, so the UI
            // returns to the ready state.
            onReverseError(entry, e);
        }
    }

    /**
     * 倒放失败处理。
     * @param entry 目标片段。
     * @param e 异常。
     */
    private void onReverseError(ClipEntry entry, Exception e) {
        mainActivity.startPlayback();
        showReadyState();

        // A SampleException resets the UI but shows no toast; any other exception except a storage
        // shortage shows the generic failure toast.
        if(e instanceof NotEnoughStorageException) {
            ToastUtils.showToast(mainActivity, R.string.storage_no_space);
        } else if( !(e instanceof SampleException)) {
            ToastUtils.showToast(mainActivity, R.string.reverse_failed_tip);
        }
    }

    /**
     * 倒放进度显示。根据通讯版本号，决定是否更新显示。
     * @param entry 目标片段。
     * @param progress 进度。
     */
    private void onReverseProgress(ClipEntry entry, int progress) {
        // Progress from an older task is ignored. For example, a task with version 2 that keeps
        // reporting after version 3 has started updates nothing.
        if (!manager.hasSameVersion(entry)) {
            return;
        }

        // Progress arrives as 0–100 and is shown as a fraction; for example, 45 becomes 0.45.
        String percent = FormatUtils.formatPercent(progress / 100F);
        String text = mainActivity.getString(R.string.reversing_now) + percent;
        progressHint.setText(text);
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }

    /**
     * 倒放完成处理。
     * @param entry 片段对象。
     */
    private void onReverseFinished(ClipEntry entry) {
        // markDone sets reversed to true and swaps the reversed file into the timeline before the
        // UI returns to the ready state.
        manager.markDone(entry);
        mainActivity.startPlayback();
        showReadyState();
    }
}
