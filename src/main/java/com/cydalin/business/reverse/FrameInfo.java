/*
 * Records a frame's pts and its reverse pts; compareTo orders frames by pts, ascending.
 */
package com.cydalin.business.reverse;

public class FrameInfo implements Comparable<FrameInfo> {
    final long pts;
    long reversePts;

    FrameInfo(long pts) {
        this.pts = pts;
    }

    @Override
    public int compareTo(FrameInfo info) {
        long d = pts - info.pts;
        return 0L == d ? 0 : (d > 0 ? 1 : -1);
    }
}
