/*
 * Video worker on MediaThread's loop that advances stream 0 of the shared MediaSource. While the
 * render manager runs, it reads frames for export until the source ends, then stops the video
 * encoder and queues STOP. Otherwise it moves video forward to the audio offset and reports
 * completion when the position reaches the total duration. Each frame read is wrapped in
 * awaitSignal and beginWait on the render manager, and onStop signals its waiters during shutdown.
 */
package com.cydalin.fmglib.multimedia.player;

import com.cydalin.fmglib.MediaSource;
import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.multimedia.MediaFrame;
import com.cydalin.fmglib.multimedia.encoder.VideoEncoder;
import com.cydalin.fmglib.multimedia.exporter.MediaExporter;
import com.cydalin.fmglib.render.RenderManager;

public class VideoThread extends MediaThread
{

    public VideoThread(PlaybackController player)
    {
        super(player);
    }

    /**
     * Feed the video samples to the encoder while exporting.
     */
    private void encodeVideo(PlaybackController player, MediaSource mediaSource)
    {
        // Stream 0 is advanced first. A frame is read only while the advance succeeds and its
        // offset stays within the source duration.
        boolean forwardVal = mediaSource.forward(0);
        long offset = mediaSource.getOffset(0);
        long duration = mediaSource.getDuration();

        if (forwardVal && offset <= duration)
        {
            decodeFrame(player, mediaSource);
        }
        else
        {
            FmgLog.debug("FMGPlayer", "encodeVideo finish");

            RenderManager renderMgr = RenderManager.getInstance();
            MediaExporter exporter = renderMgr.getMediaExporter();
            /** notify the encoder to stop */
            if (exporter != null)
            {
                VideoEncoder videoEncoder = exporter.getVideoTrack();
                if (videoEncoder != null)
                {
                    // The thread waits on the render manager before asking the encoder to stop.
                    renderMgr.awaitSignal();
                    videoEncoder.requestStop();
                }
            }
            /** discard remaining data */
            stateQueue.clear();
            /** When the video track done of rendering frame, Just notify to this thread stop. */
            enqueue(new StateMessage(StateMessage.STOP, true));
        }
    }

    private void playVideo(PlaybackController player, MediaSource mediaSource)
    {
        // In MODE_MULTIPLE, positions count from timeOffset and 80000 is added. With timeOffset
        // 1000000 and clip length 5000000, finish comes once videoOffset reaches 5920000.
        final boolean multiMode = (PlaybackController.MODE_MULTIPLE == player.getMode());
        final long timeOffset = multiMode ? player.getTimeOffset() : 0;
        final long bufferedTime = multiMode ? 80000L : 0;

        long audioOffset = mediaSource.getOffset(1);

        /** let the video catch up with the audio position */
        long videoOffset = mediaSource.getOffset(0);
        // Video frames are advanced without being read until video reaches the audio offset. The
        // loop stops early at the end of the source or near the total duration.
        while (videoOffset < audioOffset)
        {
            if (!mediaSource.forward(0) || videoOffset - timeOffset + bufferedTime >= player.getTotalDuration())
            {
                finishPlayback(player);
                break;
            }
            videoOffset = mediaSource.getOffset(0);
        }
        // After an early break the offset can still be behind audio, and then no frame is read.
        if (videoOffset >= audioOffset)
        {
            decodeFrame(player, mediaSource);
            {
                long time = videoOffset - timeOffset + bufferedTime;
                if (time >= player.getTotalDuration())
                    finishPlayback(player);
            }
        }
    }

    /**
     * awaitSignal comes before the sample read and beginWait after it, on the same render manager.
     */
    private void decodeFrame(PlaybackController player, MediaSource mediaSource)
    {
        RenderManager renderMgr = RenderManager.getInstance();
        renderMgr.awaitSignal();

        MediaFrame videoFrame = player.getVideoFrame();
        mediaSource.getSample(0, videoFrame);

        renderMgr.beginWait();
    }

    @Override
    protected void seek(PlaybackController player, MediaSource mediaSource, boolean flag)
    {
        // Unlike AudioThread, no refresh is posted here; the audio side posts it.
        mediaSource.seek(0, player.getSeekTarget(), player.isExactSeek());
    }

    @Override
    protected void onUpdate(PlaybackController player, MediaSource mediaSource)
    {
        /** After a seek that has not moved the video forward yet,
         * advance it first and skip the update when that fails.
         * */
        boolean forwardVal = mediaSource.isSeekVideoButNotForward() ? mediaSource.forward(0) : true;
        if (forwardVal)
        {
            int update = 2;
            /** decode two frames */
            while (update-- > 0)
                decodeFrame(player, mediaSource);
        }
    }

    @Override
    protected void onStop()
    {
        /** wake up any thread waiting on the renderer */
        RenderManager.getInstance().signalWaiters();
    }

    @Override
    protected void renderFrame(PlaybackController player, MediaSource mediaSource)
    {
        if (RenderManager.getInstance().isRunning())
            encodeVideo(player, mediaSource);
        else
            playVideo(player, mediaSource);
    }

    /**
     * postCompletion(1) marks video as finished; completion is reported once audio has finished
     * too.
     */
    private void finishPlayback(PlaybackController player)
    {
        FmgLog.info("FMGPlayer", "video play finish...");
        signalReady();
        PlaybackHandler handler = player.getHandler();
        if (handler != null)
            handler.postCompletion(1);
    }
}
