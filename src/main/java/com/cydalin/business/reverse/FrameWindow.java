package com.cydalin.business.reverse;

import app.media.error.MediaException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sliding window of one reverse pass over [windowStart, end] of the source, moving from the
 * end of the trim range toward its start. A pass first collects the frame times of the window
 * from the extractor (reset, add, expandTo, fillTo, sort, trim, finish). It then holds the frames
 * decoded into texture slots (add, commit) until they are rendered from the latest to the
 * earliest (get, remove). Finally it moves before the frames rendered so far (advance).
 */
public class FrameWindow<F extends FrameInfo> {

    /**
     * Frames kept per pass, one per texture slot.
     */
    private final int count;

    /**
     * Span a window starts with, and the step expandTo moves its start by.
     */
    private final long windowDuration;

    /**
     * Earliest pts a pass keeps.
     */
    long windowStart;

    /**
     * Latest pts a pass keeps.
     */
    long end;

    /**
     * Pts the decoder seeks to: the earliest frame kept by trim.
     */
    long begin;

    /**
     * Last frame rendered; its reversePts gives the progress.
     */
    F current;

    /**
     * Earliest frame rendered so far. Frames from its pts on are done, so decoding stops there.
     */
    F head;

    /**
     * Last frame added by the decoder, or last frame rendered.
     */
    F tail;

    private final List<F> frames = new ArrayList<>();

    /**
     * Sample the latest collecting pass started from (the sync sample at or before windowStart).
     */
    private long syncPts = -1;

    /**
     * Set by finish: add no longer collects, and only committed frames join the window.
     */
    private boolean decoding = false;

    /**
     * Set by trim when frames of [windowStart, end] were left for a later pass.
     */
    private boolean dropped = false;

    /**
     * Frames rendered since finish.
     */
    private int rendered = 0;

    public FrameWindow(int count, long windowStart, long end, long windowDuration) {
        this.count = count;
        this.windowStart = windowStart;
        this.end = end;
        this.windowDuration = windowDuration;
        this.begin = windowStart;
    }

    /**
     * Starts collecting a pass: the collected frames and the last added frame are dropped.
     */
    public void reset() {
        frames.clear();
        tail = null;
        decoding = false;
        dropped = false;
        syncPts = -1;
    }

    public int size() {
        return frames.size();
    }

    /**
     * While collecting, the frame joins the window. While decoding it only becomes the tail; it
     * joins the window on commit, once it owns a texture slot.
     */
    public void add(F frame) {
        tail = frame;
        if (!decoding) {
            frames.add(frame);
        }
    }

    public F get(int index) {
        return frames.get(index);
    }

    /**
     * The frame has been rendered. Rendering runs from the latest frame to the earliest, so head
     * ends up as the earliest frame done.
     */
    public void remove(F frame) {
        frames.remove(frame);
        current = frame;
        head = frame;
        tail = frame;
        rendered++;
    }

    /**
     * The decoded frame got its texture and joins the frames to render. A frame after end (the
     * decoder may run past it) is left out.
     */
    public void commit(F frame) {
        if (frame.pts <= end) {
            frames.add(frame);
        }
    }

    /**
     * Records the sample a collecting pass starts from.
     */
    public void setSyncPts(long pts) {
        syncPts = pts;
    }

    /**
     * Moves the window start one window duration earlier, but not before lowest. The frames
     * collected so far are dropped, because the next pass collects the wider window again.
     */
    public void expandTo(long lowest) {
        windowStart = Math.max(lowest, windowStart - windowDuration);
        frames.clear();
        tail = null;
    }

    /**
     * True while the window does not reach lowest, so expandTo can still bring earlier frames in.
     */
    public boolean isFilled(long lowest) {
        return windowStart > lowest;
    }

    /**
     * True when the window reached lowest and trim kept all of its frames: no frame of the range
     * is left. A window that is not there yet and rendered nothing could never move on, so it
     * fails.
     */
    public boolean reachedEnd(long lowest) throws MediaException {
        if (windowStart <= lowest && !dropped) {
            return true;
        }
        if (rendered == 0) {
            throw new MediaException("No frame rendered in " + this);
        }
        return false;
    }

    /**
     * The window is still short of frames after expanding: it takes every frame from lowest on.
     */
    public void fillTo(long lowest) {
        windowStart = lowest;
    }

    public void sort(boolean ascending) {
        Collections.sort(frames);
        if (!ascending) {
            Collections.reverse(frames);
        }
    }

    /**
     * Needs ascending order. Keeps the latest count frames of [windowStart, end], and begin
     * becomes the earliest one kept. Earlier frames of the window are left for a later pass.
     */
    public void trim(int count) {
        int from = 0;
        while (from < frames.size() && frames.get(from).pts < windowStart) {
            from++;
        }
        dropped = frames.size() - from > count;
        if (dropped) {
            from = frames.size() - count;
        }
        frames.subList(0, from).clear();
        begin = frames.isEmpty() ? windowStart : frames.get(0).pts;
    }

    /**
     * Collecting is done. The collected times only served to pick begin, so they are dropped: the
     * window now takes the decoded frames.
     */
    public void finish() {
        frames.clear();
        tail = null;
        decoding = true;
        rendered = 0;
    }

    /**
     * Moves the window before the earliest frame rendered, starting no earlier than lowest.
     */
    public void advance(long lowest) {
        end = (head != null ? head.pts : begin) - 1;
        windowStart = Math.max(lowest, end - windowDuration);
        frames.clear();
        tail = null;
        decoding = false;
    }

    @Override
    public String toString() {
        return "FrameWindow{" +
                "count=" + count +
                ", windowStart=" + windowStart +
                ", end=" + end +
                ", begin=" + begin +
                ", syncPts=" + syncPts +
                ", size=" + frames.size() +
                '}';
    }
}
