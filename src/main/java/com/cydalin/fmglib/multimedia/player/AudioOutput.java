/*
 * Wraps an Android AudioTrack that streams 16-bit PCM on the music stream. open builds and starts
 * the track, write pushes sample bytes, pause halts output and release tears it down. The playing
 * and paused flags carry state between these calls: open does nothing while playing is set, write
 * restarts a paused or stopped track before writing, and release clears playing so the next open
 * builds a fresh track. When creating or starting the track fails, open returns without setting
 * playing, and later calls that see a null track return at once.
 */
package com.cydalin.fmglib.multimedia.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioOutput
{
    private AudioTrack track = null;
    private boolean playing = false;
    private boolean paused = false;

    public AudioOutput(){
    }

    public void open(int sampleRate, int numChannels)
    {
        if (!playing)
        {
            int channelConfig;
            // 0 and 1 map to mono, and any other value to stereo. openDefault
            // passes 2.
            if (numChannels == 0)
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            else if (numChannels == 1)
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            else
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;

            // The platform's minimum buffer for this rate, layout and 16-bit encoding is used as
            // the whole stream buffer.
            int sizePerBuf = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            try{
                // MODE_STREAM means samples are pushed through write over time. If construction
                // throws, playing stays false, so a later open can try again.
                track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                    sampleRate,
                                    channelConfig,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    sizePerBuf, AudioTrack.MODE_STREAM);
            }catch (Exception e){
                return;
            }
            try{
                // If play fails, the new track is released and cleared so write and pause see no
                // track.
                track.play();
            }catch (IllegalStateException e){
                track.release();
                track = null;
                playing = false;
                return;
            }
            playing = true;
        }
    }

    public void pause()
    {
        // paused blocks a second pause. It is set even when pause throws, so the next write still
        // calls play.
        if (track != null && !paused)
        {
            try{
                track.pause();
            }catch (IllegalStateException e){

            }
            paused = true;
        }
    }

    public void openDefault()
    {
        open(44100, 2);
    }

    /**
     * Any write to a paused or not-playing track calls play first. If play throws, these samples
     * are dropped. In stream mode AudioTrack.write blocks until the bytes are queued, which paces
     * the calling thread.
     */
    public void write(byte[] samples)
    {
        if (track == null || samples == null || samples.length <= 0)
            return;

        if (paused)
        {
            paused = false;
            try{
                track.play();
            }catch (IllegalStateException e){
                return;
            }
        }
        if (!playing)
        {
            try{
                track.play();
            }catch (IllegalStateException e){
                return;
            }
        }
        playing = true;
        track.write(samples, 0, samples.length);
    }

    public void release()
    {
        if (track != null)
        {
            // Pending data is flushed and an exception from stop is ignored, so release and
            // clearing the field still run.
            track.flush();
            try{
                track.stop();
            }catch (IllegalStateException e){

            }
            track.release();
            track = null;
        }
        // playing is cleared even when there was no track, so the next open goes through its
        // setup.
        playing = false;
    }
}
