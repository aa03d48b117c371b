/*
 * Robolectric tests of the edit screen. Helpers put an audio file into MediaStore and open the
 * editor on a stored recording with its video marked prepared. One test adds a track through
 * MusicSelectActivity, plays it and saves the mix. The other checks the end handle, where playback
 * starts and that progress ticks stop. Private fields such as the players and the handler are
 * reached through TestSupport.field, so renaming them breaks these tests.
 */
package com.raltania.videocallrecorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.raltania.videocallrecorder.activity.MusicSelectActivity;
import com.raltania.videocallrecorder.activity.VideoEditActivity;
import com.raltania.videocallrecorder.activity.VideoListActivity;
import com.raltania.videocallrecordergurusohag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.util.MediaUtils;
import app.util.RecordStore;
import model.RecordInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Mounted external storage lets the recordings and temp directories be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A device audio file in MediaStore, with the test media's content at the path it is given.
     */
    static String addDeviceAudio(String name) throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        // 1000 ms, shown as 00:01 in the music lists.
        values.put(MediaStore.Audio.Media.DURATION, 1000);
        values.put(MediaStore.Audio.Media.ARTIST, "Tester");
        Uri uri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The provider assigns the file path, which is read back from the DATA column.
        Cursor cursor = cr.query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        file.getParentFile().mkdirs();
        // Moves the test media onto that path so the file really exists there.
        new File(VideoMixerTest.media(name, file.getParent())).renameTo(file);
        // Gives the shadow player a 1000 ms duration and no preparation delay for this file, so
        // MediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getAbsolutePath();
    }

    /**
     * The edit screen for a stored two-second recording, its video prepared.
     */
    static VideoEditActivity openEditor() throws Exception {
        // Stored with modified time 1000, which the save test later expects to be exceeded.
        HomeScreenTest.storeVideo(VideoMixerTest.media("v.mp4", MediaUtils.getRecordingsDir()), 1000);
        Intent intent = new Intent();
        // The editor reads the recording from these extras, the same ones RecordFragment's edit
        // button writes.
        RecordStore.getInstance().getVideos().get(0).writeToIntent(intent);
        VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        VideoView videoView = (VideoView) edit.findViewById(R.id.vea_video);
        ShadowVideoView video = shadowOf(videoView);
        // The shadow reports 2000 ms, and calling the prepared listener by hand runs the editor's
        // setup that waits for the video.
        video.setDuration(2000);
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        videoView.pause(); // as on the first rendered frame
        return edit;
    }

    @Test
    public void trackFromMusicSelectIsMixedIntoTheSavedRecording() throws Exception {
        String mp3 = addDeviceAudio("a.mp3");
        final VideoEditActivity edit = openEditor();
        // The shown name is the file's base name without its extension.
        assertEquals("v", ((TextView) edit.findViewById(R.id.vea_txt_name)).getText().toString());
        RecyclerView music = (RecyclerView) edit.findViewById(R.id.ave_list_music);

        // The add button in the first music row opens the track picker.
        music.getChildAt(0).findViewById(R.id.ima_img_add).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(MusicSelectActivity.class.getName(), next.getComponent().getClassName());
        MusicSelectActivity select = Robolectric.buildActivity(MusicSelectActivity.class, next).setup().get();
        RecyclerView choices = (RecyclerView) select.findViewById(R.id.ams_list);
        // The picker shows the track's name and its 1000 ms length as 00:01.
        assertEquals(Arrays.asList("a.mp3", "00:01"), TestSupport.texts(choices));
        choices.getChildAt(0).findViewById(R.id.ims_img_add).performClick();
        ShadowLooper.idleMainLooper();
        // Picking moves the track: it leaves the picker and appears in the editor's music list.
        assertEquals(0, choices.getAdapter().getItemCount());
        assertEquals(Arrays.asList("a.mp3", "00:01"), TestSupport.texts(music));

        // Playing with a track mutes the video and plays the track.
        edit.findViewById(R.id.vea_img_play).performClick();
        // The MediaPlayer held inside the editor's bgmPlayer object.
        MediaPlayer bgm = (MediaPlayer) TestSupport.field(TestSupport.field(edit, "bgmPlayer"), "mediaPlayer");
        // A left volume of 0 shows that the video player was muted.
        assertEquals(0f, shadowOf((MediaPlayer) TestSupport.field(edit, "mediaPlayer")).getLeftVolume(), 0);
        assertEquals(DataSource.toDataSource(mp3), shadowOf(bgm).getDataSource());
        assertTrue(bgm.isPlaying());
        // A second click on play pauses, which stops the track as well.
        edit.findViewById(R.id.vea_img_play).performClick();
        assertFalse(bgm.isPlaying());

        edit.findViewById(R.id.ave_btn_save).performClick();
        // Saving completes asynchronously, so the looper is idled until the editor finishes.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        RecordInfo saved = RecordStore.getInstance().getVideos().get(0);
        // Saving refreshes the entry's modified time beyond the stored 1000.
        assertTrue(saved.modifiedTime > 1000);
        // The saved file must have a soun track whose codec value matches 0x6B.
        assertEquals(0x6B, VideoMixerTest.codec(VideoMixerTest.track(MovieCreator.build(saved.path), "soun")));
        Intent list = shadowOf(edit).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), list.getComponent().getClassName());
        // openFirst makes the list play the saved recording as soon as its details load.
        assertTrue(list.getBooleanExtra("openFirst", false));
        // Saving leaves nothing behind in the temp directory.
        assertEquals(0, new File(MediaUtils.getTempDir()).list().length);
    }

    @Test
    public void playRunsFromTheBeginHandleAndStopEndsTheTicks() throws Exception {
        VideoEditActivity edit = openEditor();
        VideoView video = (VideoView) edit.findViewById(R.id.vea_video);
        // A track that cannot be opened is not started.
        String missing = MediaUtils.getRecordingsDir() + "missing.mp3";
        // The shadow player throws IOException when this path is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException());
        PreviewTest.addTrack(missing);
        MediaPlayer bgm = (MediaPlayer) TestSupport.field(TestSupport.field(edit, "bgmPlayer"), "mediaPlayer");
        // With ASSERT, any call made in a wrong player state fails the test, so the unopened track
        // must never be started.
        shadowOf(bgm).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Dragging the end handle to the bar's end shows the last frame.
        edit.findViewById(R.id.vea_img_end).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10000, 0, 0));
        assertEquals(2000, video.getCurrentPosition());

        edit.findViewById(R.id.vea_img_play).performClick();
        // Lets 100 ms of playback ticks run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(video.isPlaying());
        // Play starts from the begin handle at 0, not from where the end handle left the video.
        assertEquals(0, video.getCurrentPosition());
        edit.findViewById(R.id.vea_img_play).performClick();
        // After stopping, no progress updater remains queued on the editor's handler.
        assertFalse(((Handler) TestSupport.field(edit, "handler")).hasCallbacks((Runnable) TestSupport.field(edit, "progressUpdater")));
    }
}
