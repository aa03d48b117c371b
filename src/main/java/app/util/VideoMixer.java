/*
 * Builds an edited MP4 from a recording with the mp4parser library. start copies the track list
 * and runs mix on a new thread. mix finds the video track, moves the cut's start back to a key
 * frame and crops the video and either the original sound or a looped music track to the same
 * times. It then writes the movie through ProgressChannel, which reports a percentage and checks
 * the cancelled flag on every write. Opened tracks and file sources are collected in sources and
 * closed when mix ends, whether it succeeded or failed.
 */
package app.util;

import android.content.Intent;
import android.util.Log;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.builder.Fragmenter;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.MP3TrackImpl;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ObjectDescriptorFactory;
import com.raltania.videocallrecorder.MainApplication;

import model.MusicTrack;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a recording to a range and, with tracks, replaces its sound with them, one after another
 * and looped to the cut's length. It runs on its own thread and reports by broadcast:
 * updatemixprogress (0..100), completemix (srcPath, dstPath) or, on failure, removemixprogress.
 */
public class VideoMixer {

    /**
     * volatile, so the mixing thread sees a cancel set from another thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Everything opened during a mix, closed in mix's finally block.
     */
    private List<Closeable> sources = new ArrayList<>();

    public void start(final String path, final int beginMs, final int endMs, List<MusicTrack> tracks) {
        // The caller's list may change while the mix runs.
        final List<MusicTrack> music = new ArrayList<>(tracks);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Milliseconds become seconds, e.g. 1500 ms gives 1.5.
                mix(path, beginMs / 1000.0, endMs / 1000.0, music);
            }
        }).start();
    }

    /**
     * Stops the mix at its next write; the partial file and its folder are deleted.
     */
    public void cancel() {
        cancelled = true;
    }

    private void mix(String srcPath, double begin, double end, List<MusicTrack> music) {
        // A new folder for each mix, named by the current time; the output keeps the source's file
        // name inside it.
        File workDir = new File(MediaUtils.getTempDir(), "mix_" + System.currentTimeMillis());
        File dstFile = new File(workDir, new File(srcPath).getName());
        try {
            workDir.mkdirs();
            // open registers the parsed tracks in sources so they are closed later.
            Movie movie = open(MovieCreator.build(srcPath));
            Track video = null;
            for (Track track : movie.getTracks()) {
                // When several tracks have the vide handler, the last one is used.
                if (track.getHandler().equals("vide")) video = track;
            }
            // The cut starts at the key frame at or before begin, so the sound starts there too.
            int from = samplesBefore(video, begin);
            // Sync sample numbers are 1-based, hence sample - 1; with no sync list every sample is
            // a key frame, so from stays as it is.
            long[] syncSamples = video.getSyncSamples();
            if (syncSamples != null) {
                int keyFrame = 0;
                for (long sample : syncSamples) {
                    // E.g. sync samples 1, 31 and 61 with from 45: 0 and 30 pass, 60 does not, so
                    // the cut starts at sample 30.
                    if (sample - 1 <= from) keyFrame = (int) sample - 1;
                }
                from = keyFrame;
            }
            // begin moves to that key frame's time, so sound and music are cut from the same
            // moment as the video.
            begin = timeOf(video, from);

            Movie result = new Movie();
            // The video ends at the first sample that starts at or after end.
            result.addTrack(new CroppedTrack(video, from, samplesBefore(video, end)));
            if (music.isEmpty()) {
                for (Track track : movie.getTracks()) {
                    if (track.getHandler().equals("soun")) {
                        // Each sound track is cut by its own sample durations, since its samples
                        // differ in length from the video's.
                        result.addTrack(new CroppedTrack(track, samplesBefore(track, begin), samplesBefore(track, end)));
                    }
                }
            } else {
                // The music replaces all original sound and lasts end minus the adjusted begin.
                result.addTrack(loopMusic(music, end - begin));
            }

            DefaultMp4Builder builder = new DefaultMp4Builder();
            // The default fragmenter gives no chunks for short cuts: fixed chunks of half a second.
            builder.setFragmenter(new Fragmenter() {
                @Override
                public long[] sampleNumbers(Track track) {
                    List<Long> starts = new ArrayList<>();
                    long[] durations = track.getSampleDurations();
                    double timescale = track.getTrackMetaData().getTimescale();
                    double time = 0;
                    double next = 0;
                    for (int i = 0; i < durations.length; i++) {
                        // A chunk starts at the first sample at or past each half-second mark,
                        // counted from 1. E.g. with 0.2 s samples, sample 1 (time 0) and sample 4
                        // (time 0.6) begin chunks.
                        if (time >= next) {
                            starts.add(i + 1L);
                            next += 0.5;
                        }
                        time += durations[i] / timescale;
                    }
                    long[] numbers = new long[starts.size()];
                    for (int i = 0; i < numbers.length; i++) numbers[i] = starts.get(i);
                    return numbers;
                }
            });
            Container out = builder.build(result);
            long total = 0;
            // The summed box sizes give the file size that progress is measured against.
            for (Box box : out.getBoxes()) total += box.getSize();
            FileOutputStream stream = new FileOutputStream(dstFile);
            try {
                out.writeContainer(new ProgressChannel(stream.getChannel(), total));
            } finally {
                stream.close();
            }
            // A cancel noticed only after the last write still goes to the failure branch, so no
            // completemix is sent.
            if (cancelled) throw new IOException("cancelled");

            Intent intent = new Intent("com.eaglemobi.gamerecorder.completemix");
            intent.putExtra("srcPath", srcPath);
            intent.putExtra("dstPath", dstFile.getAbsolutePath());
            MainApplication.getBroadcastManager().sendBroadcast(intent);
        } catch (Throwable e) {
            Log.e("VideoMixer", Log.getStackTraceString(e));
            dstFile.delete();
            workDir.delete();
            MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.removemixprogress"));
        } finally {
            // Tracks read from their files while the container is written, so they are closed only
            // here, after writing.
            for (Closeable source : sources) {
                try {
                    source.close();
                } catch (IOException e) {
                    Log.e("VideoMixer", Log.getStackTraceString(e));
                }
            }
        }
    }

    private Movie open(Movie movie) {
        sources.addAll(movie.getTracks());
        return movie;
    }

    /**
     * The tracks one after another, repeated until they last length seconds, then cut there.
     */
    private Track loopMusic(List<MusicTrack> music, double length) throws IOException {
        List<Track> tracks = new ArrayList<>();
        for (MusicTrack item : music) {
            Track track;
            // Files ending in .mp3, in any letter case, are read as raw MP3 frames; other files
            // are parsed as MP4 and their last sound track is used.
            if (item.path.toLowerCase().endsWith(".mp3")) {
                FileDataSourceImpl source = new FileDataSourceImpl(item.path);
                sources.add(source);
                // Skipping the ID3 tag makes MP3TrackImpl start reading at the first audio frame.
                source.position(id3Size(source));
                track = new MP3TrackImpl(source);
            } else {
                track = null;
                for (Track t : open(MovieCreator.build(item.path)).getTracks()) {
                    if (t.getHandler().equals("soun")) track = t;
                }
            }
            int codec = codecOf(track);
            // Sound of another codec would be appended silently into a broken track.
            if (!tracks.isEmpty() && codec != codecOf(tracks.get(0))) {
                throw new IOException("Cannot merge " + item.path);
            }
            tracks.add(track);
        }
        List<Track> loop = new ArrayList<>();
        double time = 0;
        // Whole passes over the list are added until the summed duration reaches length, so the
        // sum may pass length before the crop. E.g. tracks of 40 s and 30 s with length 100: two
        // passes give 140 s, cut to 100.
        while (time < length) {
            for (Track track : tracks) {
                loop.add(track);
                time += track.getDuration() / (double) track.getTrackMetaData().getTimescale();
            }
        }
        Track all = new AppendTrack(loop.toArray(new Track[loop.size()]));
        return new CroppedTrack(all, 0, samplesBefore(all, length));
    }

    /**
     * The object type of the track's sound; an MP3 track's empty descriptor is made from its data.
     */
    private static int codecOf(Track track) throws IOException {
        // The first esds box of the sound sample entry holds the codec descriptor.
        AudioSampleEntry entry = (AudioSampleEntry) track.getSampleDescriptionBox().getSampleEntry();
        ESDescriptorBox esds = entry.getBoxes(ESDescriptorBox.class).get(0);
        if (esds.getEsDescriptor() == null) {
            // Parsing a rewound duplicate leaves the position of the box's own buffer unchanged.
            esds.setEsDescriptor((ESDescriptor) ObjectDescriptorFactory.createFrom(-1, esds.getData().duplicate().rewind()));
        }
        return esds.getEsDescriptor().getDecoderConfigDescriptor().getObjectTypeIndication();
    }

    /**
     * Bytes of a leading ID3v2 tag (10-byte header, syncsafe size), 0 without one.
     */
    private static long id3Size(FileDataSourceImpl source) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(10);
        // Reads the first 10 bytes, from the start of the file, where the source is positioned.
        source.read(header);
        if (header.get(0) != 'I' || header.get(1) != 'D' || header.get(2) != '3') {
            return 0;
        }
        // Each size byte carries 7 bits and its high bit is dropped; the 10-byte header is added.
        // E.g. size bytes 0, 0, 2, 1 give 2 * 128 + 1 = 257, so audio starts at byte 267.
        return 10 + ((header.get(6) & 0x7f) << 21 | (header.get(7) & 0x7f) << 14 | (header.get(8) & 0x7f) << 7 | (header.get(9) & 0x7f));
    }

    /**
     * How many samples start before the time, in seconds.
     */
    private static int samplesBefore(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double time = 0;
        int i = 0;
        // Adds whole samples until their summed time reaches the target. E.g. 0.5 s samples and
        // 1.2 s: times 0.5, 1.0 and 1.5 give 3, so the sample starting at 1.0 is counted; 0
        // seconds gives 0.
        while (i < durations.length && time < seconds) {
            time += durations[i++] / timescale;
        }
        return i;
    }

    /**
     * When the sample starts, in seconds.
     */
    private static double timeOf(Track track, int sample) {
        long[] durations = track.getSampleDurations();
        long units = 0;
        // Sums the durations of all earlier samples in track units, then divides by the timescale.
        for (int i = 0; i < sample; i++) units += durations[i];
        return units / (double) track.getTrackMetaData().getTimescale();
    }

    /**
     * Counts the bytes written for the progress, and fails the next write once cancelled.
     */
    private class ProgressChannel implements WritableByteChannel {
        private WritableByteChannel channel;
        private long total;
        private long written = 0;
        /**
         * -1, so the first write always broadcasts, even at 0 percent.
         */
        private int progress = -1;

        ProgressChannel(WritableByteChannel channel, long total) {
            this.channel = channel;
            this.total = total;
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            if (cancelled) throw new IOException("cancelled");
            int n = channel.write(src);
            written += n;
            // Whole percent written, truncated: e.g. 512 of 2048 bytes gives 25.
            int p = (int) (written * 100 / total);
            // A broadcast goes out only when the whole percent changes, not on every write.
            if (p != progress) {
                progress = p;
                Intent intent = new Intent("com.eaglemobi.gamerecorder.updatemixprogress");
                intent.putExtra("progress", p);
                MainApplication.getBroadcastManager().sendBroadcast(intent);
            }
            return n;
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
