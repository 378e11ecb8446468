package com.cydalin.vlogit.shadows;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;

/**
 * The device's recorder (android.media.MediaRecorder) on top of Robolectric's ShadowMediaRecorder, which keeps its
 * settings and states: the microphone is the device and gives silence here. Stop writes the take to the output file as
 * the app asks for it (MPEG-4 with AAC): an M4A of silent AAC frames at the set sampling rate and channels, as long as
 * it recorded by the device's clock.
 */
@Implements(MediaRecorder.class)
public class ShadowFileMediaRecorder extends ShadowMediaRecorder {

    private long startMillis;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startMillis = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            MediaFile.writeSilentM4a(getOutputPath(), (SystemClock.uptimeMillis() - startMillis) * 1000,
                    getAudioSamplingRate(), getAudioChannels());
        } catch (IOException e) {
            // As the device's stop does when no valid take was written.
            throw new RuntimeException(e);
        }
    }
}
