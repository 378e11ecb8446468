package com.cydalin.vlogit.shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.mp4parser.Container;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.DataEntryUrlBox;
import org.mp4parser.boxes.iso14496.part12.DataInformationBox;
import org.mp4parser.boxes.iso14496.part12.DataReferenceBox;
import org.mp4parser.boxes.iso14496.part12.EditListBox;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MediaInformationBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.SoundMediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.StaticChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.SyncSampleBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * What the phone's media framework reads from a real file, for the media stand-ins (ShadowSampleExtractor,
 * ShadowFrameRetriever, ShadowFileMediaPlayer): an MP4/M4A (ISO base media) through isoparser, each track with its own
 * sample table (offsets, sizes, presentation times, sync samples); an MP3 or WAV through jaudiotagger, its audio bytes cut
 * evenly over its duration (1152-sample MP3 frames, 1024-frame PCM blocks). A file that neither reads (a damaged one) has
 * no tracks. It also writes the microphone recorder's take ({@link #writeSilentM4a}).
 */
public final class MediaFile {

    /** One track: its format and its samples, sample i being data[bounds[i], bounds[i + 1]) at times[i]. */
    public static final class Track {
        public MediaFormat format;
        public byte[] data;
        public int[] bounds;
        public long[] times;
        public boolean[] sync;
    }

    private MediaFile() {
    }

    /** The file's tracks, none when it can't be read as media. */
    public static List<Track> tracks(String path) {
        try {
            File file = new File(path);
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (bytes.length > 8 && "ftyp".equals(new String(bytes, 4, 4, "US-ASCII"))) {
                return isoTracks(path, bytes);
            }
            AudioFile audio = AudioFileIO.read(file);
            return Collections.singletonList(audioTrack(audio, bytes));
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /** The first track of this kind ("video/" or "audio/"), or null. */
    private static MediaFormat format(List<Track> tracks, String kind) {
        for (Track track : tracks) {
            if (track.format.getString(MediaFormat.KEY_MIME).startsWith(kind)) {
                return track.format;
            }
        }
        return null;
    }

    /** The retriever's metadata of the file for the keys read here (null where the file has none). */
    public static String metadata(String path, int keyCode) {
        // Only duration, has-video, width, height and rotation are answered; any other key gives
        // null here even where the file holds that value (the MIME type, for one), which Android's
        // MediaMetadataRetriever would return.
        List<Track> tracks = tracks(path);
        MediaFormat video = format(tracks, "video/");
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                long duration = -1;
                for (Track track : tracks) {
                    duration = Math.max(duration, (track.format.getLong(MediaFormat.KEY_DURATION) + 500) / 1000);
                }
                return duration < 0 ? null : String.valueOf(duration);
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return video == null ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_WIDTH));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_HEIGHT));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_ROTATION));
            default:
                return null;
        }
    }

    /** A frame of the file's video at its size, plain black: no pixels are decoded here. Null without video. */
    public static Bitmap frame(String path) {
        MediaFormat video = format(tracks(path), "video/");
        if (video == null) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(video.getInteger(MediaFormat.KEY_WIDTH), video.getInteger(MediaFormat.KEY_HEIGHT),
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        return frame;
    }

    private static List<Track> isoTracks(String path, byte[] bytes) throws IOException {
        List<Track> tracks = new ArrayList<>();
        try (IsoFile iso = new IsoFile(path)) {
            for (TrackBox box : iso.getMovieBox().getBoxes(TrackBox.class)) {
                SampleTableBox table = box.getSampleTableBox();
                SampleEntry entry = table.getSampleDescriptionBox().getSampleEntry();
                MediaHeaderBox header = box.getMediaBox().getMediaHeaderBox();
                // An edit list gives what is presented (in the movie's time scale) and where the media starts.
                EditListBox edits = Path.getPath((Container) box, "edts/elst");
                long presented = 0, start = 0;
                for (EditListBox.Entry edit : edits == null ? new ArrayList<EditListBox.Entry>() : edits.getEntries()) {
                    presented += edit.getSegmentDuration();
                    start = start == 0 && edit.getMediaTime() > 0 ? edit.getMediaTime() : start;
                }
                long durationUs = edits != null ? presented * 1000000 / iso.getMovieBox().getMovieHeaderBox().getTimescale()
                        : header.getDuration() * 1000000 / header.getTimescale();
                MediaFormat format;
                if (entry instanceof VisualSampleEntry) {
                    VisualSampleEntry visual = (VisualSampleEntry) entry;
                    format = MediaFormat.createVideoFormat(mime(entry.getType()), visual.getWidth(), visual.getHeight());
                    Matrix matrix = box.getTrackHeaderBox().getMatrix();
                    format.setInteger(MediaFormat.KEY_ROTATION, matrix.equals(Matrix.ROTATE_90) ? 90
                            : matrix.equals(Matrix.ROTATE_180) ? 180 : matrix.equals(Matrix.ROTATE_270) ? 270 : 0);
                } else if (entry instanceof AudioSampleEntry) {
                    AudioSampleEntry sound = (AudioSampleEntry) entry;
                    format = MediaFormat.createAudioFormat(mime(entry.getType()), (int) sound.getSampleRate(), sound.getChannelCount());
                } else {
                    continue;
                }
                format.setLong(MediaFormat.KEY_DURATION, durationUs);

                // Sizes and file offsets from the size, chunk offset and sample-to-chunk tables.
                SampleSizeBox sizes = table.getSampleSizeBox();
                int count = (int) sizes.getSampleCount();
                long[] chunks = table.getChunkOffsetBox().getChunkOffsets();
                long[] perChunk = table.getSampleToChunkBox().blowup(chunks.length);
                Track track = new Track();
                track.bounds = new int[count + 1];
                track.times = new long[count];
                track.sync = new boolean[count];
                ByteBuffer data = ByteBuffer.allocate(bytes.length);
                int maxSize = 0;
                for (int chunk = 0, i = 0; chunk < chunks.length && i < count; chunk++) {
                    long offset = chunks[chunk];
                    for (int j = 0; j < perChunk[chunk] && i < count; j++, i++) {
                        int size = (int) sizes.getSampleSizeAtIndex(i);
                        data.put(bytes, (int) offset, size);
                        offset += size;
                        track.bounds[i + 1] = data.position();
                        maxSize = Math.max(maxSize, size);
                    }
                }
                track.data = Arrays.copyOf(data.array(), data.position());

                // Presentation times: decoding times plus composition offsets, from where the edit list starts the
                // media, in the media's time scale.
                long[] ticks = new long[count];
                int i = 0;
                long time = -start;
                for (TimeToSampleBox.Entry run : table.getTimeToSampleBox().getEntries()) {
                    for (long k = 0; k < run.getCount() && i < count; k++, i++) {
                        ticks[i] = time;
                        time += run.getDelta();
                    }
                }
                CompositionTimeToSample composition = table.getCompositionTimeToSample();
                if (composition != null) {
                    i = 0;
                    for (CompositionTimeToSample.Entry run : composition.getEntries()) {
                        for (int k = 0; k < run.getCount() && i < count; k++, i++) {
                            ticks[i] += run.getOffset();
                        }
                    }
                }
                SyncSampleBox syncs = table.getSyncSampleBox();
                for (i = 0; i < count; i++) {
                    track.times[i] = Math.max(0, ticks[i]) * 1000000 / header.getTimescale();
                    track.sync[i] = syncs == null;
                }
                for (long number : syncs == null ? new long[0] : syncs.getSampleNumber()) {
                    track.sync[(int) number - 1] = true;
                }
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
                if (entry instanceof VisualSampleEntry && durationUs > 0) {
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(count * 1e6 / durationUs));
                }
                // The format gets no csd-0 or csd-1 buffers, unlike the one Android's
                // MediaExtractor gives for AAC and AVC tracks, which carries the codec setup data
                // read from the sample entry.
                track.format = format;
                tracks.add(track);
            }
        }
        return tracks;
    }

    private static String mime(String type) {
        switch (type) {
            case "avc1":
            case "avc3":
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "hvc1":
            case "hev1":
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "mp4v":
                return MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "mp4a":
                return MediaFormat.MIMETYPE_AUDIO_AAC;
            default:
                return "application/" + type;
        }
    }

    /** An MP3 or WAV: the audio bytes between the tags, cut evenly into frames over the track's duration. */
    private static Track audioTrack(AudioFile audio, byte[] bytes) {
        AudioHeader header = audio.getAudioHeader();
        int rate = header.getSampleRateAsNumber();
        int start, end, frames, samplesPerFrame;
        int channels;
        String mime;
        if (header instanceof MP3AudioHeader) {
            MP3AudioHeader mp3 = (MP3AudioHeader) header;
            mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
            channels = "Mono".equals(header.getChannels()) ? 1 : 2;
            start = (int) mp3.getMp3StartByte();
            end = bytes.length - (((MP3File) audio).hasID3v1Tag() ? 128 : 0);
            samplesPerFrame = 1152;
            frames = (int) mp3.getNumberOfFrames();
        } else if ("Wav".equals(header.getFormat())) {
            mime = MediaFormat.MIMETYPE_AUDIO_RAW;
            channels = Integer.parseInt(header.getChannels());
            start = header.getAudioDataStartPosition().intValue();
            end = header.getAudioDataEndPosition().intValue();
            samplesPerFrame = 1024;
            long samples = (end - start) / (channels * header.getBitsPerSample() / 8);
            frames = (int) ((samples + samplesPerFrame - 1) / samplesPerFrame);
        } else {
            throw new IllegalArgumentException("not read here: " + header.getFormat());
        }
        MediaFormat format = MediaFormat.createAudioFormat(mime, rate, channels);
        format.setLong(MediaFormat.KEY_DURATION, Math.round(header.getPreciseTrackLength() * 1e6));
        Track track = new Track();
        frames = Math.max(1, Math.min(frames, end - start));
        track.data = Arrays.copyOfRange(bytes, start, end);
        track.bounds = new int[frames + 1];
        track.times = new long[frames];
        track.sync = new boolean[frames];
        for (int i = 0; i < frames; i++) {
            // Each sample is an equal share of the audio bytes, so for an MP3 its bounds need not
            // fall on frame headers, unlike Android's extractor, which hands out one whole MP3
            // frame per sample.
            track.bounds[i + 1] = (int) ((long) track.data.length * (i + 1) / frames);
            track.times[i] = (long) i * samplesPerFrame * 1000000 / rate;
            track.sync[i] = true;
        }
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, track.data.length / frames + 1);
        track.format = format;
        return track;
    }

    /**
     * A silent AAC-LC frame of 1024 samples for two channels: a channel pair element without a common window, each
     * channel with global gain 140, a long window, no scale factor bands and no pulse, TNS or gain-control data, then
     * the end element.
     */
    private static final byte[] SILENT_STEREO_FRAME = {0x20, (byte) 0x8c, 0x00, 0x02, 0x30, 0x00, 0x0e};
    /** The same for one channel: a single channel element. */
    private static final byte[] SILENT_MONO_FRAME = {0x01, 0x18, 0x00, 0x07};

    /** Writes an M4A of silence lasting durationUs (in whole AAC frames, at least one). */
    public static void writeSilentM4a(String path, long durationUs, int sampleRate, int channels) throws IOException {
        // Every frame written is the same silent frame, so the file never holds sound, unlike a
        // recording made on a device, which holds what the microphone picked up.
        byte[] frame = channels == 1 ? SILENT_MONO_FRAME : SILENT_STEREO_FRAME;
        int frames = (int) Math.max(1, Math.round(durationUs * sampleRate / 1e6 / 1024));
        long mediaDuration = frames * 1024L;
        long movieDuration = mediaDuration * 1000 / sampleRate;

        Date now = new Date();
        MovieHeaderBox movieHeader = new MovieHeaderBox();
        movieHeader.setCreationTime(now);
        movieHeader.setModificationTime(now);
        movieHeader.setTimescale(1000);
        movieHeader.setDuration(movieDuration);
        movieHeader.setNextTrackId(2);
        TrackHeaderBox trackHeader = new TrackHeaderBox();
        trackHeader.setCreationTime(now);
        trackHeader.setModificationTime(now);
        trackHeader.setTrackId(1);
        trackHeader.setDuration(movieDuration);
        trackHeader.setVolume(1);
        trackHeader.setEnabled(true);
        trackHeader.setInMovie(true);
        MediaHeaderBox mediaHeader = new MediaHeaderBox();
        mediaHeader.setCreationTime(now);
        mediaHeader.setModificationTime(now);
        mediaHeader.setTimescale(sampleRate);
        mediaHeader.setDuration(mediaDuration);
        HandlerBox handler = new HandlerBox();
        handler.setHandlerType("soun");
        handler.setName("SoundHandler");

        ESDescriptor descriptor = new ESDescriptor();
        descriptor.setEsId(1);
        SLConfigDescriptor sl = new SLConfigDescriptor();
        sl.setPredefined(2);
        descriptor.setSlConfigDescriptor(sl);
        DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
        decoder.setObjectTypeIndication(0x40);
        decoder.setStreamType(5);
        decoder.setBufferSizeDB(frame.length);
        AudioSpecificConfig config = new AudioSpecificConfig();
        config.setOriginalAudioObjectType(2);
        config.setSamplingFrequencyIndex(Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
                12000, 11025, 8000).indexOf(sampleRate));
        config.setChannelConfiguration(channels);
        decoder.setAudioSpecificInfo(config);
        descriptor.setDecoderConfigDescriptor(decoder);
        ESDescriptorBox esds = new ESDescriptorBox();
        esds.setEsDescriptor(descriptor);
        AudioSampleEntry entry = new AudioSampleEntry("mp4a");
        entry.setDataReferenceIndex(1);
        entry.setChannelCount(channels);
        entry.setSampleSize(16);
        entry.setSampleRate(sampleRate);
        entry.addBox(esds);

        SampleDescriptionBox description = new SampleDescriptionBox();
        description.addBox(entry);
        TimeToSampleBox times = new TimeToSampleBox();
        times.setEntries(Collections.singletonList(new TimeToSampleBox.Entry(frames, 1024)));
        SampleToChunkBox chunking = new SampleToChunkBox();
        chunking.setEntries(Collections.singletonList(new SampleToChunkBox.Entry(1, frames, 1)));
        long[] frameSizes = new long[frames];
        Arrays.fill(frameSizes, frame.length);
        SampleSizeBox sizes = new SampleSizeBox();
        sizes.setSampleSizes(frameSizes);
        StaticChunkOffsetBox offsets = new StaticChunkOffsetBox();
        offsets.setChunkOffsets(new long[1]);
        SampleTableBox table = new SampleTableBox();
        table.addBox(description);
        table.addBox(times);
        table.addBox(chunking);
        table.addBox(sizes);
        table.addBox(offsets);
        DataReferenceBox references = new DataReferenceBox();
        DataEntryUrlBox self = new DataEntryUrlBox();
        self.setFlags(1);
        references.addBox(self);
        DataInformationBox dataInformation = new DataInformationBox();
        dataInformation.addBox(references);
        MediaInformationBox information = new MediaInformationBox();
        information.addBox(new SoundMediaHeaderBox());
        information.addBox(dataInformation);
        information.addBox(table);
        MediaBox media = new MediaBox();
        media.addBox(mediaHeader);
        media.addBox(handler);
        media.addBox(information);
        TrackBox track = new TrackBox();
        track.addBox(trackHeader);
        track.addBox(media);
        MovieBox movie = new MovieBox();
        movie.addBox(movieHeader);
        movie.addBox(track);
        FileTypeBox type = new FileTypeBox("M4A ", 0, Arrays.asList("M4A ", "mp42", "isom"));

        // The samples follow the movie box in one chunk.
        offsets.setChunkOffsets(new long[]{type.getSize() + movie.getSize() + 8});
        ByteBuffer mdat = ByteBuffer.allocate(8 + frames * frame.length);
        mdat.putInt(mdat.capacity()).put("mdat".getBytes("US-ASCII"));
        for (int i = 0; i < frames; i++) {
            mdat.put(frame);
        }
        mdat.flip();
        try (FileChannel out = new FileOutputStream(path).getChannel()) {
            type.getBox(out);
            movie.getBox(out);
            out.write(mdat);
        }
    }
}
