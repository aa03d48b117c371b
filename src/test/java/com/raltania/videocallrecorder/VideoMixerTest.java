/*
 * Robolectric tests of VideoMixer. Each test copies media files from the classpath folder /media/
 * into the recordings or temp folder, then starts a mix with a cut in milliseconds and a list of
 * music tracks. It then waits on the main looper until the last intent in received is not a
 * progress update. The intents come from a receiver that setUp registers on the app's broadcast
 * manager for three actions. For a completed mix, the output file is read back with mp4parser's
 * MovieCreator, and the test checks the durations, codecs and sample rates of its video and sound
 * tracks.
 */
package com.raltania.videocallrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.util.MediaUtils;
import app.util.VideoMixer;
import model.MusicTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoMixerTest {

    /**
     * Every completemix, removemixprogress and updatemixprogress intent, in the order it arrived;
     * the tests read its last entries.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // resetStatics clears the broadcast manager's static instance, so the receiver is
        // registered only after it has run.
        TestSupport.resetStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.eaglemobi.gamerecorder.completemix");
        filter.addAction("com.eaglemobi.gamerecorder.removemixprogress");
        filter.addAction("com.eaglemobi.gamerecorder.updatemixprogress");
        MainApplication.getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * A copy of a test media file in the given folder.
     */
    static String media(String name, String folder) throws Exception {
        File file = new File(folder, name);
        InputStream in = VideoMixerTest.class.getResourceAsStream("/media/" + name);
        // REPLACE_EXISTING lets v.mp4 be copied again within one test, as the cancel test does. A
        // resource that is not on the classpath gives a null stream, and Files.copy then throws.
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        return file.getAbsolutePath();
    }

    static MusicTrack track(String path) {
        MusicTrack track = new MusicTrack();
        track.path = path;
        track.title = new File(path).getName();
        // Every track claims 1000 ms, whatever the length of its file.
        track.duration = 1000;
        return track;
    }

    /**
     * Mixes and waits for the final broadcast.
     */
    private Intent mix(int beginMs, int endMs, MusicTrack... tracks) throws Exception {
        new VideoMixer().start(media("v.mp4", MediaUtils.getRecordingsDir()), beginMs, endMs, Arrays.asList(tracks));
        return finalBroadcast();
    }

    private Intent finalBroadcast() throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any number of updatemixprogress intents may arrive before the end. The wait
                // stops at the first completemix or removemixprogress that is last in the list,
                // and fails after 20 s.
                return !received.isEmpty() && !received.get(received.size() - 1).getAction().endsWith("updatemixprogress");
            }
        });
        return received.get(received.size() - 1);
    }

    static Track track(Movie movie, String handler) {
        for (Track track : movie.getTracks()) {
            // The handler is "vide" or "soun"; the first match wins, and null means the movie has
            // no such track.
            if (track.getHandler().equals(handler)) return track;
        }
        return null;
    }

    static double seconds(Track track) {
        // The duration is counted in timescale units, so a duration of 16000 at a timescale of
        // 16000 gives 1.0 s.
        return track.getDuration() / (double) track.getTrackMetaData().getTimescale();
    }

    /**
     * The object type of the track's sound: 0x6B MP3, 0x40 AAC.
     */
    static int codec(Track track) {
        AudioSampleEntry entry = (AudioSampleEntry) track.getSampleDescriptionBox().getSampleEntry();
        return entry.getBoxes(ESDescriptorBox.class).get(0).getEsDescriptor().getDecoderConfigDescriptor().getObjectTypeIndication();
    }

    @Test
    public void mp3IsLoopedToTheCutFromItsKeyFrame() throws Exception {
        String mp3 = media("a.mp3", MediaUtils.getTempDir());
        Intent done = mix(1200, 2000, track(mp3));

        assertEquals("com.eaglemobi.gamerecorder.completemix", done.getAction());
        // The intent just before completemix must be the progress update at 100.
        assertEquals(100, received.get(received.size() - 2).getIntExtra("progress", 0));
        Movie movie = MovieCreator.build(done.getStringExtra("dstPath"));
        // The cut starts at the key frame of 1 s, before 1.2 s.
        assertEquals(1.0, seconds(track(movie, "vide")), 0.01);
        Track sound = track(movie, "soun");
        assertEquals(0x6B, codec(sound));
        // The mp3 is repeated or cut so that it matches the 1 s of video, within 0.04 s.
        assertEquals(1.0, seconds(sound), 0.04);
    }

    @Test
    public void m4aTracksFollowEachOtherAndLoop() throws Exception {
        String m4a = media("a.m4a", MediaUtils.getTempDir());
        // The same m4a is given twice, so the tracks play one after the other, and the sound must
        // still end near the 1.5 s cut.
        Intent done = mix(0, 1500, track(m4a), track(m4a));

        Movie movie = MovieCreator.build(done.getStringExtra("dstPath"));
        assertEquals(1.5, seconds(track(movie, "vide")), 0.01);
        Track sound = track(movie, "soun");
        assertEquals(0x40, codec(sound));
        assertEquals(16000, ((AudioSampleEntry) sound.getSampleDescriptionBox().getSampleEntry()).getSampleRate());
        assertEquals(1.5, seconds(sound), 0.07);
    }

    @Test
    public void withoutTracksTheRecordingKeepsItsSound() throws Exception {
        // With an empty track list, the sound stays the recording's own, at 8000 Hz.
        Intent done = mix(0, 1000);

        Movie movie = MovieCreator.build(done.getStringExtra("dstPath"));
        assertEquals(8000, ((AudioSampleEntry) track(movie, "soun").getSampleDescriptionBox().getSampleEntry()).getSampleRate());
        assertEquals(1.0, seconds(track(movie, "soun")), 0.13);
    }

    @Test
    public void tracksOfDifferentCodecsFailAndCancelLeavesNoFile() throws Exception {
        // An mp3 followed by an m4a cannot be joined, so the mix ends with removemixprogress
        // instead of completemix.
        Intent failed = mix(0, 1000, track(media("a.mp3", MediaUtils.getTempDir())), track(media("a.m4a", MediaUtils.getTempDir())));
        assertEquals("com.eaglemobi.gamerecorder.removemixprogress", failed.getAction());

        // Clearing the list keeps the failure intent from ending the next wait early.
        received.clear();
        VideoMixer mixer = new VideoMixer();
        mixer.start(media("v.mp4", MediaUtils.getRecordingsDir()), 0, 2000, new ArrayList<MusicTrack>());
        // The mix is cancelled right after it starts. The temp folder must then hold only the a.*
        // copies made by the test, with no file left by the mixer.
        mixer.cancel();
        assertEquals("com.eaglemobi.gamerecorder.removemixprogress", finalBroadcast().getAction());
        for (String name : new File(MediaUtils.getTempDir()).list()) {
            assertTrue(name, name.startsWith("a."));
        }
    }
}
