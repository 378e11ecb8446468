/*
 * Stand-in for the native tag reader behind com.cydalin.vlogit.media.AudioMetadataRetriever: the
 * TagLib JNI wrapper in libtag.so with libiconv.so and libgnustl_shared.so, which are not
 * available here. It is a Robolectric shadow of the class's static initialiser and natives and
 * hands on to the served tag reader jaudiotagger (net.jthink:jaudiotagger) for title, artist and
 * length. Handles work as the natives' contract says: a file handle for every path, valid or not;
 * tag and audio-properties handles taken from a file handle; all three dropped when the file
 * handle is freed.
 */
package com.cydalin.vlogit.shadows;

import com.cydalin.vlogit.media.AudioMetadataRetriever;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = AudioMetadataRetriever.class, isInAndroidSdk = false)
public class ShadowAudioMetadataRetriever {

    /** Handle numbers, never 0: 0 means "no handle" to the Java side. */
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, OpenFile> sFiles = new ConcurrentHashMap<>();
    private static final Map<Long, OpenFile> sTags = new ConcurrentHashMap<>();
    private static final Map<Long, OpenFile> sAudioProperties = new ConcurrentHashMap<>();

    /**
     * What a file handle holds: the read file, or null when it could not be read as audio.
     */
    private static class OpenFile {
        AudioFile audioFile;
        long tagHandle;
        long audioPropsHandle;
    }

    /**
     * The native libraries are not loaded: this class stands in for them.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        sFiles.clear();
        sTags.clear();
        sAudioProperties.clear();
    }

    /**
     * Opens the file. Every path gets a handle; nativeFileIsValid tells whether it could be read.
     */
    @Implementation
    protected long nativeFileNew(String path) {
        OpenFile file = new OpenFile();
        try {
            file.audioFile = AudioFileIO.read(new File(path));
        } catch (Exception e) {
            file.audioFile = null;
        }
        long handle = sNextHandle.getAndIncrement();
        sFiles.put(handle, file);
        return handle;
    }

    @Implementation
    protected boolean nativeFileIsValid(long fileHandle) {
        OpenFile file = sFiles.get(fileHandle);
        return file != null && file.audioFile != null;
    }

    /**
     * The tag of the file, 0 for a handle that is not open. A file without a tag gets an empty one.
     */
    @Implementation
    protected long nativeFileTag(long fileHandle) {
        OpenFile file = sFiles.get(fileHandle);
        if (file == null) {
            return 0;
        }
        synchronized (file) {
            if (file.tagHandle == 0) {
                file.tagHandle = sNextHandle.getAndIncrement();
                sTags.put(file.tagHandle, file);
            }
            return file.tagHandle;
        }
    }

    @Implementation
    protected long nativeFileAudioProperties(long fileHandle) {
        OpenFile file = sFiles.get(fileHandle);
        if (file == null) {
            return 0;
        }
        synchronized (file) {
            if (file.audioPropsHandle == 0) {
                file.audioPropsHandle = sNextHandle.getAndIncrement();
                sAudioProperties.put(file.audioPropsHandle, file);
            }
            return file.audioPropsHandle;
        }
    }

    /**
     * Frees the file and the tag and audio-properties handles taken from it.
     */
    @Implementation
    protected void nativeFileFree(long fileHandle) {
        OpenFile file = sFiles.remove(fileHandle);
        if (file == null) {
            return;
        }
        synchronized (file) {
            if (file.tagHandle != 0) {
                sTags.remove(file.tagHandle);
            }
            if (file.audioPropsHandle != 0) {
                sAudioProperties.remove(file.audioPropsHandle);
            }
            file.audioFile = null;
        }
    }

    @Implementation
    protected String nativeTagTitle(long tagHandle) {
        return tagField(tagHandle, FieldKey.TITLE);
    }

    @Implementation
    protected String nativeTagArtist(long tagHandle) {
        return tagField(tagHandle, FieldKey.ARTIST);
    }

    /**
     * Length of the audio in milliseconds, 0 when unknown.
     */
    @Implementation
    protected long nativeAudioPropertiesLength(long audioPropsHandle) {
        OpenFile file = sAudioProperties.get(audioPropsHandle);
        AudioFile audioFile = file == null ? null : file.audioFile;
        if (audioFile == null) {
            return 0;
        }
        AudioHeader header = audioFile.getAudioHeader();
        if (header == null) {
            return 0;
        }
        return Math.round(header.getPreciseTrackLength() * 1000.0);
    }

    /**
     * A field of the tag, "" when the tag or the field is missing.
     */
    private static String tagField(long tagHandle, FieldKey key) {
        OpenFile file = sTags.get(tagHandle);
        AudioFile audioFile = file == null ? null : file.audioFile;
        if (audioFile == null) {
            return "";
        }
        Tag tag = audioFile.getTag();
        if (tag == null) {
            return "";
        }
        try {
            String value = tag.getFirst(key);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
