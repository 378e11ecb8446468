package com.cydalin.vlogit.shadows;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.nio.ByteBuffer;

/**
 * Stands in for the device's MP4 muxer (android.media.MediaMuxer) on top of Robolectric's, which writes each sample's
 * bytes and drops its time: a frame record of the encoder stand-in ({@link ShadowSurfaceCodec}) is written with the
 * time the app muxes it at, as an MP4's sample table keeps it, so what reads the file back
 * ({@link ShadowFrameRetriever}) gets the file's own times.
 */
@Implements(MediaMuxer.class)
public class ShadowFrameMuxer extends ShadowMediaMuxer {

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf, int offset,
            int size, long presentationTimeUs, int flags) {
        ByteBuffer sample = byteBuf;
        if (size == ShadowSurfaceCodec.RECORD) {
            byte[] record = new byte[size];
            for (int i = 0; i < size; i++) {
                record[i] = byteBuf.get(offset + i);
            }
            if (ShadowFrameRetriever.matches(record, 0)) {
                sample = ByteBuffer.wrap(record).putLong(ShadowSurfaceCodec.MAGIC.length + 8, presentationTimeUs);
                offset = 0;
            }
        }
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, sample, offset, size, presentationTimeUs,
                flags);
    }
}
