/*
 * Describes one media item for the editor and its drag-and-drop views: source path, kind of
 * source, active range inside an imported segment, caption, label, thumbnail, waveform, child
 * clips and download details such as URL, version and MD5. setImportRange and setRange keep
 * duration equal to end minus start. The NLEClip constructor turns a timeline clip back into a
 * MediaClip by reading its times, tag and type, and getTrackType maps the stored source type to a
 * track number. clone gives a hidden shallow copy.
 */
package com.cydalin.vlogit.data;

import com.cydalin.vlogit.drag.DragCheckable;
import com.cydalin.vlogit.drag.DragItemData;
import com.cydalin.vlogit.nle.NLEClip;

import java.io.File;
import java.util.List;

public class MediaClip extends BaseClip implements Cloneable, DragCheckable, DragItemData {
    private static final String TAG = MediaClip.class.getSimpleName();
    private long duration;
    /**
     * start and end are the active range, while importStart and importEnd hold the segment taken
     * from the source; setImportRange resets start to 0 and end to the segment length.
     */
    private long start = 0;
    private long end = 0;
    private long importStart = 0;
    private long importEnd = 0;
    private int rotation;
    private int sourceType;
    private String waveformPath;
    private String thumbnailPath;
    private String caption = "";
    private String label = "";
    private List<MediaClip> children;
    private String sourceName;
    /**
     * New clips and every clone start hidden.
     */
    private boolean visible = false;
    private String mediaPath;
    private String downloadUrl;
    private int version;
    private String md5;
    private String downloadType;

    @Override
    public boolean canDrag() {
        return true;
    }

    public void onTimeChanged(long time) {
    }

    public void onNameChanged(String name) {
    }

    @Override
    public void setVisibility(int visible) {
    }

    private void setDuration(long duration) {
        this.duration = duration;
    }

    public void setImportRange(long start, long end) {
        this.importStart = start;
        this.importEnd = end;
        // Resets the active range to the whole imported segment: importing 2000 to 5000 gives
        // start 0, end 3000 and duration 3000.
        setRange(0, importEnd - importStart);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setWaveformPath(String waveformPath) {
        this.waveformPath = waveformPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    // Maps the source type to the type of track it belongs on
    public int getTrackType() {
        // Source 0 gives track 1, source 2 gives track 2, and every other value, including source
        // 1, gives track 3.
        switch (this.sourceType) {
            case 0:
                return 1;
            case 2:
                return 2;
            default:
                return 3;
        }
    }

    public int getRotation() {
        return this.rotation;
    }

    public long getDuration() {
        return this.duration;
    }

    public String getCaption() {
        return this.caption;
    }

    public long getImportEnd() {
        return this.importEnd;
    }

    public long getImportStart() {
        return this.importStart;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public int getSourceType() {
        return this.sourceType;
    }

    public String getWaveformPath() {
        return this.waveformPath;
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public MediaClip() {
    }

    public String getMediaPath() {
        return this.mediaPath;
    }

    @Override
    public String toString() {
        // The label is printed under the key "tag".
        return "{ tag='" + this.label + "', start=" + this.start + ", end=" + this.end + ", importStart=" + this.importStart + ", importEnd=" + this.importEnd + ", path='" + this.path + "'" + "}";
    }

    public long getStart() {
        return this.start;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setRange(long start, long end) {
        this.start = start;
        this.end = end;
        // Duration always follows the range; a reversed range such as 5000 to 2000 gives duration
        // -3000.
        setDuration(end - start);
    }

    @Override
    public MediaClip clone() {
        MediaClip result = null;
        try {
            // BaseClip does not override clone, so Object.clone copies fields by reference and the
            // copy shares the children list and strings with the original.
            result = (MediaClip) super.clone();
            result.setVisible(false);
            return result;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return result;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public List<MediaClip> getChildren() {
        return this.children;
    }

    public String getLabel() {
        return this.label;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setChildren(List<MediaClip> children) {
        this.children = children;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getMd5() {
        return this.md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getDownloadType() {
        return this.downloadType;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }

    /**
     * The download URL's file name without extension: ".../opener/intro.zip" gives "intro".
     */
    public String getFileName() {
        // Takes the text between the last '/' and the last '.'; downloadUrl must be set first,
        // since a null value throws NullPointerException.
        return downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1, downloadUrl.lastIndexOf('.'));
    }

    public MediaClip(NLEClip clip) {
        String path = clip.getPath();
        File mediaFile = new File(path);
        // A missing file stops construction with IllegalArgumentException before any field is set.
        if (!mediaFile.exists()) {
            throw new IllegalArgumentException("clip does not exists. path=" + path);
        }
        setPath(path);
        // The import range is set first and then overridden by the clip's own start and end, so
        // duration ends up as getEndTime minus getStartTime.
        setImportRange(clip.getImportStartTime(), clip.getImportEndTime());
        setRange(clip.getStartTime(), clip.getEndTime());
        setLabel(clip.getTag());
        onTimeChanged(mediaFile.lastModified());
        // NLE type 1 becomes source 0, type 2 stays 2, and type 3 becomes source 1; any other type
        // leaves sourceType at its default 0, which getTrackType maps to track 1.
        switch (clip.getType()) {
            case 1:
                setSourceType(0);
                return;
            case 2:
                setSourceType(2);
                return;
            case 3:
                setSourceType(1);
                return;
            default:
                return;
        }
    }
}
