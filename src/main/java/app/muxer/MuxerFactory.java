/*
 * Wraps the platform muxer in a MuxerWrapper whose write queue holds at most 15 samples. Below API
 * level 18 (JELLY_BEAN_MR2) it throws IllegalArgumentException instead.
 */
package app.muxer;

import android.os.Build;

import java.io.IOException;

public class MuxerFactory {

    public static final MuxerWrapper create(int countOfTracks, String fileName, int format) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            legacyFormat(format);
            throw new IllegalArgumentException("Not support!");
        }
        return new MuxerWrapper(new AndroidMuxer(countOfTracks, fileName, format), 15);
    }

    private static int legacyFormat(int format) {
        return 0;
    }

}
