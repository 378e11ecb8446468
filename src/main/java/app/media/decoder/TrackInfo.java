/*
 * Holds track facts shared by audio and video; -1 marks unknown, and endFrameTimeUs stays -1
 * without a duration.
 */
package app.media.decoder;

import android.media.MediaFormat;

public abstract class TrackInfo
{
    public MediaFormat format;
    public int trackIndex = -1;
    public int frameRate = -1;
    public int bitRate = -1;
    public long durationUs = -1;        //容器的时长
    public long beginFrameTimeUs = -1;
    public long endFrameTimeUs = -1;    //最后一帧的时间戳
}
