/*
 * Connects the editor timeline to a PageCache that produces reversed files. ClipEntry objects are
 * kept by timeline index, and their absolute paths are the keys for every cache query, start and
 * cancel. A counter stamps each started task, so callers can tell whether a callback belongs to
 * the latest task. replaceClip swaps a timeline clip for another file and mirrors the import and
 * trim ranges, because a reversed file runs backwards.
 */
package com.cydalin.vlogit.reverse;

import app.media.error.SeekException;

import com.cydalin.business.reverse.ReverseTask;
import com.cydalin.business.reverse.cache.PageCache;
import com.cydalin.common.log.LogManager;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.util.ClipUtils;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.GeometryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 编辑器和倒放模块的数据传送器。
 */
class ReverseManager {

    /** 片段地址索引到倒放实体的映射。 */
    private final Map<Integer, ClipEntry> entries;

    /** 倒放器。 */
    private final PageCache reverser;

    /** 通讯版本号，用于判断进度回调是否来自最新的倒放任务。 */
    private int counter;

    /** 当前片段地址索引。 */
    private int currentIndex = -1;

    /**
     * 构造器。
     * @param projectPath 项目文件地址。
     */
    ReverseManager(String projectPath) {
        // The number of clips in track 0 sizes both the cache and the map.
        ArrayList<NLEClip> list = NLEClipManager.getInstance().getClips(0);
        reverser = new PageCache(projectPath, list.size());
        entries = new HashMap<>(list.size());
        counter = 0;
    }

    /**
     * 添加一个片段。地址索引从 0 开始。
     * @param clip 片段。
     * @param index  片段地址索引。
     */
    void addClip(MediaClip clip, int index) {
        // Negative or already-registered indices are ignored, so the first entry for an index is
        // kept.
        if (index < 0 || entries.containsKey(index))
            return;

        ClipEntry entry = new ClipEntry(clip);
        reverser.register(entry.path);
        entries.put(index, entry);
    }

    /**
     * 设置当前被选择的片段地址索引。
     * @param index 当前被选择的片段地址索引。
     */
    void setCurrent(int index) {
        currentIndex = index;
    }

    /**
     * 将已倒放的片段切换回原始片段，倒放器中无记录的倒放文件会被删除。
     * @return true - 有片段被切换，false - 没有已倒放的片段。
     */
    boolean restoreOriginals() {
        boolean dirty = false;
        for (ClipEntry entry : entries.values()) {
            if (entry.reversed) {
                dirty = true;
                swapClip(entry);
                // A restored entry's reversed file is deleted when the cache holds no record for
                // that path.
                if (!reverser.hasRecord(entry.path))
                    FileUtils.deleteFile(reverser.getPath(entry.path));
            }
        }

        return dirty;
    }

    /**
     * 通讯版本号是否是最新的
     *
     * @param entry 片段对象。
     * @return true - 是最新的倒放任务，false - 否。
     */
    boolean hasSameVersion(ClipEntry entry) {
        return entry != null && entry.version == counter;
    }

    /**
     * 判断片段是否正在倒放。
     * @param entry 原始片段。
     * @return 倒放器中该片段的进行状态。
     */
    boolean isInProgress(ClipEntry entry) {
        return reverser.isInProgress(entry.path);
    }

    /**
     * 将片段在倒放器中标记为正在倒放。
     * @param entry 原始片段。
     */
    void markInProgress(ClipEntry entry) {
        reverser.markInProgress(entry.path);
    }

    /**
     * 切换倒放/正放片段。正放或倒放片段交替反复切换。
     * @param entry 原始片段。
     */
    void swapClip(ClipEntry entry) {
        // When already reversed, switches back to the original path; otherwise switches to the
        // cache's reversed path.
        String path = entry.reversed ? entry.path : reverser.getPath(entry.path);
        replaceClip(entry.clip, path);
        entry.reversed = !entry.reversed;
    }

    /**
     * 获取当前片段对象。
     * @return 当前片段，无则返回 {@code null}。
     */
    ClipEntry currentEntry() {
        // Returns null before any selection (index -1) or when the current index was never added.
        return currentIndex < 0 ? null : entries.get(currentIndex);
    }

    /**
     * 倒放片段是否已经准备好。
     * @param entry 正常的原始片段。
     * @return true - 可播放的倒放文件已经就绪，false - 没有可播放的倒放文件。
     */
    boolean isReady(ClipEntry entry) {
        return reverser.isReady(entry.path);
    }

    /**
     * 判断地址索引是否是当前选择的地址索引。
     * @param index 地址索引。
     * @return true - 是，false - 否。
     */
    boolean isCurrent(int index) {
        return currentIndex == index;
    }

    /**
     * 取消当前片段的倒放任务。
     */
    void cancelCurrent() {
        ClipEntry entry = currentEntry();
        if (entry == null)
            return;
        cancelTask(entry);
    }

    /**
     * 标记倒放完成，并切换为倒放片段。
     * @param entry 倒放原始片段。
     */
    void markDone(ClipEntry entry) {
        // Unlike swapClip, this sets reversed to true unconditionally, so it must not run on an
        // entry whose reversed file is already swapped in.
        entry.reversed = true;
        replaceClip(entry.clip, reverser.getPath(entry.path));
    }

    /**
     * 启动一个新的倒放任务。
     * @param entry 原始倒放片段。
     * @throws SeekException 定位错误。
     * @throws IOException IO 读写错误。
     */
    void startReverse(ClipEntry entry, ReverseTask.ReverseListener listener) throws SeekException, IOException {
        // Incremented before the start, so callbacks from any earlier task fail hasSameVersion.
        counter++;
        entry.version = counter;
        reverser.startReverse(entry.path, listener);
    }

    /**
     * 取消当前倒放任务。
     * @param entry 需要取消的倒放片段。
     */
    void cancelTask(ClipEntry entry) {
        reverser.cancelReverse(entry.path);
    }

    /**
     * 用指定地址的新片段替换编辑器中对应的片段，并同步导入区间和裁剪区间。
     * @param clip 正在编辑的媒体片段。
     * @param path 媒体片段的新地址。
     */
    private void replaceClip(MediaClip clip, String path) {
        LogManager.info("ReverseUI", "replaceClip before: " + clip);

        NLEClipManager clipMgr = NLEClipManager.getInstance();
        NLEClip oldClip = clipMgr.getClip(0, clip.getLabel());
        // type 1: video clip
        NLEClip newClip = clipMgr.createClip(path, 1);
        // If no clip can be created for the path, neither the timeline nor the MediaClip changes.
        if (newClip != null) {
            clipMgr.insertClip(newClip, oldClip, 0);

            // All values below are read from the old clip before it is removed at the end of this
            // block.
            ClipUtils.copyClipWithTrim(oldClip, newClip, false);
            long length = oldClip.getSourceDuration();
            long start = oldClip.getImportStartTime();
            // Import and trim amounts are measured from both ends. For example, source 10,000 with
            // import 1,000..8,000 gives start 1,000 and end 2,000; trim 500..6,000 within that
            // 7,000 span gives trimStart 500 and trimEnd 1,000.
            long end = length - oldClip.getImportEndTime();
            if (end < 0) end = 0;
            long trimStart = oldClip.getStartTime();
            long trimEnd = (oldClip.getImportEndTime() - oldClip.getImportStartTime() - oldClip.getEndTime());
            if (trimEnd < 0) trimEnd = 0;

            // 倒放文件是反转导入的 , 所以入点和出点需要调换
            long newLength = newClip.getSourceDuration();
            long importEnd = GeometryUtils.clamp(newLength - start, 0L, newLength);
            // Continuing the example, for a reversed file of length 10,000 the import becomes
            // 2,000..9,000, and the trim becomes 1,000..6,500, which keeps the same 5,500 of
            // content.
            newClip.importTrim(end, importEnd);

            long duration = importEnd - end;
            newClip.trim(GeometryUtils.clamp(trimEnd, 0L, duration), GeometryUtils.clamp(duration - trimStart, 0L, duration));

            clip.setPath(path);
            // The label is updated to the new clip's tag, so later lookups by label in track 0
            // find the replacement.
            clip.setLabel(newClip.getTag());
            clip.setImportRange(newClip.getImportStartTime(), newClip.getImportEndTime());
            clip.setRange(newClip.getStartTime(), newClip.getEndTime());

            clipMgr.removeClip(oldClip);
        }

        LogManager.info("ReverseUI", "replaceClip after " + clip);
    }
}
