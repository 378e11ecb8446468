package com.cydalin.vlogit.shadows;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * The device's media player (android.media.MediaPlayer) on top of Robolectric's ShadowMediaPlayer, whose media info
 * registered by a test (or its provider) comes first: a file that the device reads plays for the duration that
 * MediaMetadataRetriever reads from it, and a video reports the start of its rendering once it plays. An existing file
 * that it can't read is taken by setDataSource and fails once preparing: prepare() throws an IOException and
 * prepareAsync() reports an error to the listeners. The player is then in its error state, where start() reports an
 * error to the listeners and throws nothing.
 */
@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {

    private boolean unreadable;

    @Override
    public void doSetDataSource(DataSource source) {
        unreadable = false;
        if (getMediaInfo(source) == null) {
            String path = ReflectionHelpers.getField(source, "dataSource");
            String file = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    MediaInfo info = new MediaInfo(Integer.parseInt(duration), 0);
                    if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null) {
                        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                    addMediaInfo(source, info);
                }
            } catch (RuntimeException e) {
                // Not a file the device reads: see below.
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
            // An existing file that the device can't read fails once preparing; any other is refused below.
            unreadable = getMediaInfo(source) == null && new File(file).isFile();
        }
        if (!unreadable) {
            super.doSetDataSource(source);
        }
    }

    @Implementation
    @Override
    protected void prepare() {
        if (unreadable) {
            setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
            setState(State.ERROR);
            throw ShadowFileMediaPlayer.<RuntimeException>sneaky(new IOException("Prepare failed."));
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void prepareAsync() {
        if (unreadable) {
            setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
            setState(State.PREPARING);
            postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                    MediaPlayer.MEDIA_ERROR_IO));
            return;
        }
        super.prepareAsync();
    }

    /** Throws the IOException of the device's prepare(), which Robolectric's declares no checked exception for. */
    @SuppressWarnings("unchecked")
    private static <T extends Exception> T sneaky(Exception e) throws T {
        throw (T) e;
    }
}
