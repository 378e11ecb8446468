package com.cydalin.vlogit.shadows;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * The device's media player (android.media.MediaPlayer) on top of Robolectric's ShadowMediaPlayer, whose media info
 * registered by a test (or its provider) comes first: a file that the device reads plays for the duration that
 * MediaMetadataRetriever reads from it, and a video reports the start of its rendering once it plays.
 */
@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource source) {
        if (getMediaInfo(source) == null) {
            String path = ReflectionHelpers.getField(source, "dataSource");
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    MediaInfo info = new MediaInfo(Integer.parseInt(duration), 0);
                    if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null) {
                        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                    addMediaInfo(source, info);
                }
            } catch (RuntimeException e) {
                // Not a file the device reads: Robolectric's player refuses it below.
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }
        super.doSetDataSource(source);
    }
}
