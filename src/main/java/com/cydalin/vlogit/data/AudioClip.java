/*
 * Holds one music track for the editor: its path, duration, trim start, mute and selection flags,
 * channel count, and title, artist and cover. The path-only constructor reads title, artist and
 * duration from the file through AudioMetadataRetriever. When those come back empty, it falls back
 * to MediaUtils for the duration and to the file name for the title. The five-argument constructor
 * takes the same data from the caller and never opens the file.
 */
package com.cydalin.vlogit.data;

import android.text.TextUtils;

import com.cydalin.vlogit.media.AudioMetadataRetriever;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.util.FileUtils;

public class AudioClip extends BaseClip {
    private long duration;
    private long trimStart;
    private boolean muted = false;
    private String artistName;
    private String trackTitle;
    private String coverPath;
    private boolean selected = false;
    /**
     * Stays 2 until setChannelCount is called; neither constructor reads the real count from the
     * file.
     */
    private int channelCount = 2;

    public AudioClip() {
        // Uses an empty string instead of BaseClip's null default, so getMusicPath returns "" on a
        // blank clip.
        this.path = "";
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTrimStart(long trimStart) {
        this.trimStart = trimStart;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    /**
     * The music file is the clip's own path, as stored in the musicPath column.
     */
    public String getMusicPath() {
        return this.path;
    }

    public String getCoverPath() {
        return this.coverPath;
    }

    public long getDuration() {
        return this.duration;
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public long getTrimStart() {
        return this.trimStart;
    }

    public String getTrackTitle() {
        return this.trackTitle;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public AudioClip(String path) {
        setPath(path);
        setTrimStart(0);
        AudioMetadataRetriever retriever = new AudioMetadataRetriever(path);
        this.trackTitle = retriever.getTitle();
        this.artistName = retriever.getArtist();
        this.duration = retriever.getLength();
        // A length of zero or below counts as unknown and triggers a second lookup through
        // MediaUtils.
        if (this.duration <= 0) {
            this.duration = MediaUtils.getDuration(path);
        }
        // Released only after title, artist and length are read; the title fallback below needs
        // just the path.
        retriever.release();
        // Covers both null and empty titles, replacing them with the path's file name without its
        // extension.
        if (TextUtils.isEmpty(this.trackTitle)) {
            this.trackTitle = FileUtils.getFileNameWithoutExtension(path);
        }
    }

    public AudioClip(String path, String artist, String title, String coverPath, long duration) {
        setPath(path);
        setArtistName(artist);
        setTrackTitle(title);
        setCoverPath(coverPath);
        setTrimStart(0);
        setDuration(duration);
    }
}
