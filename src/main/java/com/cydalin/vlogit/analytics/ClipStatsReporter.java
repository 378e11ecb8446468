/*
 * Turns a list of media clips into analytics events by making one pass that totals the duration of
 * all clips and of the video clips alone and counts images against videos. It then logs the
 * counts, the content-mix and majority categories, and two bucketed durations through
 * FlurryAnalytics. reportImport and reportExport share the same counting and reporting steps and
 * both end in reportDuration. Only reportImport also logs the social source of each clip.
 */
package com.cydalin.vlogit.analytics;

import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.util.List;

public class ClipStatsReporter {

    /**
     * Expects a non-null list, because the loop calls size() before anything else.
     */
    public void reportImport(List<MediaClip> clipList) {

        long duration = 0L;
        long videoDuration = 0;
        int imageCount = 0;
        int videoCount = 0;

        for (int i = 0; i < clipList.size(); i++) {

            MediaClip clip = clipList.get(i);
            duration += clip.getDuration();

            String path = clip.getPath();
            File file = new File(path);
            // A path with no directory part, such as "clip.mp4", has no parent, so no
            // social-source event is logged for that clip.
            File parent = file.getParentFile();
            if (parent != null) {
                String name = parent.getName();
                // Matching is exact and case-sensitive on the parent directory's name, and one
                // event is sent for each matching clip. Three clips in a "google" folder produce
                // three events.
                if ("facebook".equals(name)) {
                    FlurryAnalytics.logEvent("Import-SNS", "facebook");
                } else if ("google".equals(name)) {
                    FlurryAnalytics.logEvent("Import-SNS", "google");
                } else if ("instagram".equals(name)) {
                    FlurryAnalytics.logEvent("Import-SNS", "instagram");
                }
            }

            // Any path that isImageFile rejects is counted as video, and only those clips add to
            // videoDuration.
            if (StorageUtils.isImageFile(clip.getPath())) {
                imageCount++;
            } else {
                videoCount++;
                videoDuration += clip.getDuration();
            }

        }

        FlurryAnalytics.logEvent("Import-File-Num", Integer.toString(clipList.size()));
        FlurryAnalytics.logEvent("Import-Pic", Integer.toString(imageCount));
        FlurryAnalytics.logEvent("Import-Video-Num", Integer.toString(videoCount));

        // These checks are not exclusive. For an empty list both counts are zero, so
        // "only_picture" and "only_video" are both logged, and the next block logs "both_more"
        // because 0 equals 0.
        if (videoCount == 0) {
            FlurryAnalytics.logEvent("Import-Type-Only", "only_picture");
        }
        if (imageCount == 0) {
            FlurryAnalytics.logEvent("Import-Type-Only", "only_video");
        }

        if (videoCount > 0 && imageCount > 0) {
            FlurryAnalytics.logEvent("Import-Type-Only", "both");
        }

        // Example: 3 videos and 1 image log "video_more", and 2 of each log "both_more".
        if (videoCount > imageCount) {
            FlurryAnalytics.logEvent("Import-Clips-Type", "video_more");
        } else if (videoCount == imageCount) {
            FlurryAnalytics.logEvent("Import-Clips-Type", "both_more");
        } else {
            FlurryAnalytics.logEvent("Import-Clips-Type", "picture_more");
        }

        // The total covers images and videos together, while the second figure covers video clips
        // only.
        reportDuration(duration, "Import-File-Time");
        reportDuration(videoDuration, "Import-Video-Time");

    }


    /**
     * Repeats the import counting with "Export-" event keys and no social-source lookup. A null
     * list returns early without logging anything.
     */
    public void reportExport(List<MediaClip> clipList) {

        if (clipList == null) {
            return;
        }
        long duration = 0L;
        long videoDuration = 0;
        int imageCount = 0;
        int videoCount = 0;

        for (int i = 0; i < clipList.size(); i++) {

            MediaClip clip = clipList.get(i);
            duration += clip.getDuration();

            if (StorageUtils.isImageFile(clip.getPath())) {
                imageCount++;
            } else {
                videoCount++;
                videoDuration += clip.getDuration();
            }

        }

        FlurryAnalytics.logEvent("Export-Clips-Num", Integer.toString(clipList.size()));
        FlurryAnalytics.logEvent("Export-Pic", Integer.toString(imageCount));
        FlurryAnalytics.logEvent("Export-Video", Integer.toString(videoCount));

        if (videoCount == 0) {
            FlurryAnalytics.logEvent("Export-Type-Only", "only_picture");
        }
        if (imageCount == 0) {
            FlurryAnalytics.logEvent("Export-Type-Only", "only_video");
        }

        if (videoCount > 0 && imageCount > 0) {
            FlurryAnalytics.logEvent("Export-Type-Only", "both");
        }

        if (videoCount > imageCount) {
            FlurryAnalytics.logEvent("Export-Clips-Type", "video_more");
        } else if (videoCount == imageCount) {
            FlurryAnalytics.logEvent("Export-Clips-Type", "both_more");
        } else {
            FlurryAnalytics.logEvent("Export-Clips-Type", "picture_more");
        }

        // The total uses all clips and the video figure uses only non-image clips, as in
        // reportImport.
        reportDuration(duration, "Export-Clips-Time");
        reportDuration(videoDuration, "Export-Video-Time");

    }

    // Durations are in microseconds; buckets are in minutes.
    private void reportDuration(long duration, String prefixEventKey) {

        // Each threshold is an inclusive upper bound. The largest product, 30*60*1000000 =
        // 1,800,000,000, still fits in an int. Example: 60,000,000 gives "0--1", and 90,000,000
        // gives "1--5".
        if (duration <= 60 * 1000000) {
            FlurryAnalytics.logEvent(prefixEventKey, "0--1");
        } else if (duration <= 5 * 60 * 1000000) {
            FlurryAnalytics.logEvent(prefixEventKey, "1--5");
        } else if (duration <= 10 * 60 * 1000000) {
            FlurryAnalytics.logEvent(prefixEventKey, "5--10");
        } else if (duration <= 15 * 60 * 1000000) {
            FlurryAnalytics.logEvent(prefixEventKey, "10--15");
        } else if (duration <= 30 * 60 * 1000000) {
            FlurryAnalytics.logEvent(prefixEventKey, "15--30");
        } else {
            FlurryAnalytics.logEvent(prefixEventKey, "30+");
        }

    }


}
