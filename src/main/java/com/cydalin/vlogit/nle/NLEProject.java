/*
 * Holds one saved edit project: a directory path plus cached metadata, with the project XML, cover
 * image and exported video at fixed names inside that directory. setPath derives those three
 * paths, and load and save hand the XML path to NLEInterface, which holds the timeline natively.
 * So setPath, or load(path) or save(path), must run before load() or save(), which otherwise
 * return false. The remaining fields are plain values that callers such as NLEProjectManager set
 * and read.
 */
package com.cydalin.vlogit.nle;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 代表应用中的工程
 */
public class NLEProject {

    /** 工程附加信息文件的后缀 */
    public static final String PROJECT_OTHER_INFO = ".OtherInfo";

    /** 导出工程文件的名称 */
    public static final String EXPORTED_PROJECT_NAME = "Project.xml";

    /** 导出视频文件的名称 */
    public static final String EXPORTED_VIDEO_NAME = "Project.mp4";

    public static final String THUMBNAIL_NAME = "Project.png";

    private boolean mIsPlaying;
    private String mPath;
    private String mCoverPath;
    private String mExportPath;
    private String mXmlFile;
    private String mTitle;
    private long mDurationUs;
    private int mClipCount;
    private long mTime;
    private long mSize;
    private long mExportTime;
    /**
     * One list is kept for the object's whole lifetime: load clears it and the native loader adds
     * to it. getMissFiles hands out this same list, so a held reference sees the contents of the
     * next load.
     */
    private ArrayList<String> mMissFiles;

    /**
     * mCoverPath, mExportPath and mTitle start as null. Calling isExport before setPath passes
     * null to new File, which throws NullPointerException.
     */
    public NLEProject() {
        mIsPlaying = false;
        mPath = "";
        mXmlFile = "";
        mDurationUs = 0;
        mClipCount = 0;
        mTime = 0;
        mSize = 0;
        mMissFiles = new ArrayList<>();
    }

    public int getClipCount() {
        return mClipCount;
    }

    public String getCoverPath() {
        return mCoverPath;
    }

    public long getDuration() {
        return mDurationUs;
    }

    public String getExportPath() {
        return mExportPath;
    }

    public long getExportTime() {
        return mExportTime;
    }

    public ArrayList<String> getMissFiles() {
        return mMissFiles;
    }

    public String getPath() {
        return mPath;
    }

    public long getSize() {
        return mSize;
    }

    public long getTime() {
        return mTime;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getXmlPath() {
        return mXmlFile;
    }

    /**
     * Checks the disk on every call instead of caching, so it follows the export file being
     * created or removed.
     */
    public boolean isExport() {
        return new File(mExportPath).exists();
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * 加载指定的工程文件
     *
     * @return 是否加载成功
     */
    public boolean load() {
        // TextUtils.isEmpty treats null and "" alike, so a project whose path was never set
        // returns false without reaching the native loader.
        if (!TextUtils.isEmpty(mXmlFile)) {
            mMissFiles.clear();
            return NLEInterface.loadProject(mXmlFile, mMissFiles);
        } else {
            return false;
        }
    }

    /**
     * 保存工程文件
     *
     * @return 是否保存成功
     */
    public boolean save() {
        if (!TextUtils.isEmpty(mXmlFile)) {
            long duration = NLEInterface.getDuration();
            int clipCount = NLEInterface.getClipCount(0);
            // The marker name encodes the current duration and the clip count for index 0. For
            // example, with mPath "/p", duration 5000000 and 3 clips, it is
            // "/p/5000000-3.OtherInfo".
            File file = new File(mPath + File.separator + duration + "-" + clipCount + PROJECT_OTHER_INFO);
            // Deleting and then creating leaves an empty marker file. Any IOException is
            // swallowed, so the return value reflects saveProject alone.
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (IOException error) {
                // do nothing
            }
            return NLEInterface.saveProject(mXmlFile);
        } else {
            return false;
        }
    }

    public void setClipCount(int count) {
        mClipCount = count;
    }

    public void setCoverPath(String path) {
        mCoverPath = path;
    }

    public void setDuration(long durationUs) {
        mDurationUs = durationUs;
    }

    public void setExportTime(long time) {
        mExportTime = time;
    }

    /**
     * For example, "/x" gives "/x/Project.xml", "/x/Project.png" and "/x/Project.mp4", and any
     * cover path set earlier is overwritten.
     */
    public void setPath(String path) {
        mPath = path;
        mXmlFile = mPath + File.separator + EXPORTED_PROJECT_NAME;
        mCoverPath = mPath + File.separator + THUMBNAIL_NAME;
        mExportPath = mPath + File.separator + EXPORTED_VIDEO_NAME;
    }

    public void setPlaying(boolean playing) {
        mIsPlaying = playing;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * 加载指定的工程文件
     *
     * @param path 工程路径
     * @return 是否加载成功
     */
    public boolean load(String path) {
        // Resets all derived paths before loading, so calling load(path) on an existing object
        // switches it to the new directory.
        setPath(path);
        return this.load();
    }

    /**
     * 保存工程文件
     *
     * @param path 工程路径
     * @return 是否保存成功
     */
    public boolean save(String path) {
        setPath(path);
        return this.save();
    }
}
