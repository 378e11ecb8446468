/*
 * Reads an audio file's title, artist and length through native methods backed by the libraries
 * loaded in the static block. The constructor opens the file into a native handle and, if that
 * handle is valid, derives tag and audio-properties handles from it. Each getter returns an empty
 * string or 0 when its handle is zero. release frees the file handle and zeroes all three handles,
 * and finalize calls it as a fallback.
 */
package com.cydalin.vlogit.media;

import android.util.Log;

public class AudioMetadataRetriever {

    private static final String TAG = AudioMetadataRetriever.class.getSimpleName();
    private long fileHandle = 0;
    private long tagHandle = 0;
    private long audioPropsHandle = 0;

    static {
        try {
            System.loadLibrary("gnustl_shared");
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary failed", e);
        }
        System.loadLibrary("iconv");
        System.loadLibrary("tag");
    }

    public AudioMetadataRetriever(String videoPath) {
        fileHandle = nativeFileNew(videoPath);
        // An invalid file is released at once, so the tag and properties handles stay zero and the
        // getters return their defaults.
        if (nativeFileIsValid(fileHandle)) {
            tagHandle = nativeFileTag(fileHandle);
            audioPropsHandle = nativeFileAudioProperties(fileHandle);
        } else {
            release();
        }
    }

    public String getArtist() {
        if (tagHandle == 0) {
            return "";
        }
        return nativeTagArtist(tagHandle);
    }

    /**
     * Synchronized and guarded by fileHandle, so a second call, from user code or from finalize,
     * does nothing. The derived handles are zeroed along with the file handle because they were
     * obtained from it.
     */
    public synchronized void release() {
        if (fileHandle != 0){
            nativeFileFree(fileHandle);
            fileHandle = 0;
            tagHandle = 0;
            audioPropsHandle = 0;
        }
    }

    public long getLength() {
        if (audioPropsHandle == 0) {
            return 0;
        }
        return nativeAudioPropertiesLength(audioPropsHandle);
    }

    public String getTitle() {
        if (tagHandle == 0) {
            return "";
        }
        return nativeTagTitle(tagHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private native String nativeTagArtist(long tagHandle);
    private native boolean nativeFileIsValid(long fileHandle);
    private native long nativeFileNew(String path);
    private native long nativeFileTag(long fileHandle);
    private native void nativeFileFree(long fileHandle);
    private native long nativeFileAudioProperties(long fileHandle);
    private native long nativeAudioPropertiesLength(long audioPropsHandle);
    private native String nativeTagTitle(long tagHandle);
}
