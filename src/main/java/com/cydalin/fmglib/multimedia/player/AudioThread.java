/*
 * Audio worker on MediaThread's message loop. Each PROCESS message ends in renderFrame, which
 * chooses between two paths. While the render manager runs, it encodes into the exporter's audio
 * encoder; otherwise it plays the next sample through the controller's AudioOutput. Both paths
 * advance stream 1 of the shared MediaSource into the controller's single audio MediaFrame.
 * Playback posts progress and completion to the PlaybackHandler, and seek moves stream 1 and then
 * posts a refresh.
 */
package com.cydalin.fmglib.multimedia.player;

import com.cydalin.fmglib.MediaSource;
import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.multimedia.MediaFrame;
import com.cydalin.fmglib.multimedia.encoder.AudioEncoder;
import com.cydalin.fmglib.multimedia.exporter.MediaExporter;
import com.cydalin.fmglib.render.RenderManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioThread extends MediaThread
{
    /**
     * volatile because setMuted is called from other threads while this thread reads the flag on
     * every frame.
     */
    private volatile boolean muted = false;

    public AudioThread(PlaybackController player)
    {
        super(player);
    }

    /**
     * With no exporter or no audio encoder it returns without advancing the source, and the loop
     * re-queues PROCESS, so it tries again on the next pass.
     */
    private void encodeAudio(PlaybackController player, MediaSource mediaSource)
    {
        RenderManager renderMgr = RenderManager.getInstance();
        MediaExporter exporter = renderMgr.getMediaExporter();
        if (exporter == null)
            return;

        AudioEncoder audioEncoder = exporter.getAudioTrack();
        if (audioEncoder == null)
            return;

        // Stream 1 is advanced first. The frame is encoded only when the advance succeeded and its
        // offset is still within the source duration; otherwise encoding ends.
        boolean forwardVal = mediaSource.forward(1);
        long offset = mediaSource.getOffset(1);
        long duration = mediaSource.getDuration();

        if (forwardVal && offset <= duration)
        {
            MediaFrame mediaFrame = player.getAudioFrame();
            mediaSource.getSample(1, mediaFrame);
            int sizePerBuf = audioEncoder.getBufferSize();
            int datalen = mediaFrame.mChunk.length;
            /** The data to encode may be larger than the buffer size,So split it. */
            int count = datalen / sizePerBuf;
            // For example, with 10000 bytes and a buffer size of 4096, count is 2 full chunks at
            // positions 0 and 4096, and last is 1808 bytes starting at 8192.
            int last = datalen % sizePerBuf;
            int index, pos, len;

            for (index = 0; index < count; index++)
            {
                pos = (index * sizePerBuf);
                len = sizePerBuf;
                audioEncoder.queueInputData(ByteBuffer.wrap(mediaFrame.mChunk, pos, len), sizePerBuf, -1L);
            }
            if (last != 0)
            {
                pos = (index * sizePerBuf);
                len = last;
                audioEncoder.queueInputData(ByteBuffer.wrap(mediaFrame.mChunk, pos, len), last, -1L);
            }
            // Draining is requested once per frame, after all of its chunks are queued.
            audioEncoder.requestDrain();
        }
        else
        {
            FmgLog.debug("FMGPlayer", "encodeAudio finish");
            audioEncoder.requestStop();
            /** discard remaining data */
            stateQueue.clear();
            /** when the audio track done of write, just request thread stop. */
            enqueue(new StateMessage(StateMessage.STOP, true));
        }
    }

    /**
     * Muting zeroes the frame bytes in place, so the output still gets the same number of bytes
     * and the stream time keeps advancing. Progress is stream time over total duration: 5000 of
     * 20000 gives 0.25. In MODE_MULTIPLE both values are clip-relative, through getAudioTime and
     * getTotalDuration.
     */
    private void playAudio(PlaybackController player, MediaSource mediaSource)
    {
        boolean forwardVal = mediaSource.forward(1);
        if (forwardVal)
        {
            MediaFrame frame = player.getAudioFrame();
            mediaSource.getSample(1, frame);
            AudioOutput audioOutput = player.getAudioOutput();
            if (audioOutput != null)
            {
                if (muted)
                    Arrays.fill(frame.mChunk, (byte) 0);
                audioOutput.write(frame.mChunk);
            }
            /** make progress for the audio */
            long streamTime = player.getAudioTime();
            long duration = player.getTotalDuration();
            float progress = (float) streamTime / duration;
            PlaybackHandler handler = player.getHandler();
            if (handler != null)
                handler.postProgress(progress);
            /** when the current duration has arrived the target length in the multi-clip mode,
             * just notify to stop the current thread.
             * */
            if (PlaybackController.MODE_MULTIPLE == player.getMode())
            {
                if (streamTime >= duration)
                {
                    FmgLog.info("FMGPlayer", "audio play finish");
                    // READY lets the loop fire a pending CompletionListener. postCompletion(0)
                    // marks only audio as done, and the handler reports completion once video has
                    // posted too.
                    signalReady();
                    if (handler != null)
                        handler.postCompletion(0);
                }
            }
        }
        else
        {
            FmgLog.info("FMGPlayer", "audio play finish");
            signalReady();
            PlaybackHandler handler = player.getHandler();
            if (handler != null)
                handler.postCompletion(0);
        }
    }

    @Override
    protected void seek(PlaybackController player, MediaSource mediaSource, boolean flag)
    {
        // Stream 1 is moved to the target stored by the controller. The flag is passed on to the
        // refresh callback, and the base loop queues READY afterwards if nothing else is pending.
        mediaSource.seek(1, player.getSeekTarget(), player.isExactSeek());
        PlaybackHandler playbackHandler = player.getHandler();
        if (playbackHandler != null)
            playbackHandler.postRefresh(flag);
    }

    public void setMuted(boolean state)
    {
        muted = state;
    }

    @Override
    protected void onUpdate(PlaybackController player, MediaSource mediaSource)
    {
        FmgLog.info("FMGPlayer", "audio update");
    }

    @Override
    protected void renderFrame(PlaybackController player, MediaSource mediaSource)
    {
        // A running render manager is taken to mean export.
        if (RenderManager.getInstance().isRunning())
            encodeAudio(player, mediaSource);
        else
            playAudio(player, mediaSource);
    }
}
