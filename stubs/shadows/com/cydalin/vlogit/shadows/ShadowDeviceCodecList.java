/*
 * Stand-in for the device's codec list (android.media.MediaCodecList): a phone knows its own
 * codecs in every run, while Robolectric's list holds only what a test registered and is cleared
 * after each test. The list answers the device's codecs first, then Robolectric's registered
 * ones: an H.264 encoder taking the surface colour format, an AAC encoder, and decoders for the
 * video and audio types a phone plays (H.264, HEVC, MPEG-4, AAC, MP3). The codecs themselves
 * are ShadowSurfaceCodec's.
 */
package com.cydalin.vlogit.shadows;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaCodecList.class)
public class ShadowDeviceCodecList extends ShadowMediaCodecList {

    private static final String[] DECODED = {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
            MediaFormat.MIMETYPE_VIDEO_MPEG4, MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_MPEG};

    private static List<MediaCodecInfo> device;

    private static synchronized List<MediaCodecInfo> device() {
        if (device == null) {
            device = new ArrayList<>();
            device.add(codec("device.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface));
            device.add(codec("device.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true, 0));
            for (String mime : DECODED) {
                device.add(codec("device.decoder." + mime, mime, false,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible));
            }
        }
        return device;
    }

    /** The device's codec of this name, or null. */
    static MediaCodecInfo deviceCodec(String name) {
        for (MediaCodecInfo info : device()) {
            if (info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    private static MediaCodecInfo codec(String name, String mime, boolean encoder, int colorFormat) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
        if (mime.startsWith("video/")) {
            caps.setColorFormats(new int[]{colorFormat});
        }
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(caps.build()).build();
    }

    @Implementation
    protected static int native_getCodecCount() {
        return device().size() + ShadowMediaCodecList.native_getCodecCount();
    }

    @Implementation
    protected static MediaCodecInfo getNewCodecInfoAt(int index) {
        int count = device().size();
        return index < count ? device().get(index) : ShadowMediaCodecList.getNewCodecInfoAt(index - count);
    }
}
