/*
 * Robolectric test of the preview's range and music sync. Two one-second tracks are added in the
 * editor through addbgm broadcasts, and the begin handle is dragged to 500 ms of a 2000 ms video.
 * The preview intent is then checked and opened. Inside the preview, the test drives the
 * VideoView's prepared listener and reaches the music MediaPlayer by reflection. It checks the
 * start position, that the video is muted, which track plays and at what offset after a pause and
 * seek, and what happens when the end of the range is reached.
 */
package com.raltania.videocallrecorder;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.raltania.videocallrecorder.activity.VideoEditActivity;
import com.raltania.videocallrecorder.activity.VideoPreviewActivity;
import com.raltania.videocallrecordergurusohag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static void addTrack(String path) {
        // The editor's receiver reads name, path and duration. The path is also used as the name,
        // and the duration is 1000 ms.
        Intent add = new Intent("com.eaglemobi.gamerecorder.addbgm");
        add.putExtra("name", path);
        add.putExtra("path", path);
        add.putExtra("duration", 1000);
        MainApplication.getBroadcastManager().sendBroadcast(add);
        // Idling lets the receiver add the track before the next step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void previewPlaysTheRangeWithTheTracksInStep() throws Exception {
        // EditTest's helpers provide two audio files and the editor, whose video the drag below
        // treats as 2000 ms long.
        String first = EditTest.addDeviceAudio("a.mp3");
        String second = EditTest.addDeviceAudio("a.m4a");
        VideoEditActivity edit = EditTest.openEditor();
        addTrack(first);
        addTrack(second);
        // Drag the begin handle a quarter along the bar: 500 ms of 2000.
        View bar = edit.findViewById(R.id.vea_img_prog_bg);
        long now = SystemClock.uptimeMillis();
        // A MOVE to a quarter of the bar's width sets the begin at 2000 / 4 = 500 ms.
        edit.findViewById(R.id.vea_img_begin).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getLeft() + bar.getWidth() / 4, 0, 0));

        edit.findViewById(R.id.ave_btn_preview).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(500, intent.getIntExtra("videoBegin", 0));
        assertEquals(2000, intent.getIntExtra("videoEnd", 0));
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        VideoView videoView = (VideoView) preview.findViewById(R.id.avp_video);
        // This player is handed to onPrepared. Its left volume later shows that the preview muted
        // the video's own sound.
        MediaPlayer videoPlayer = new MediaPlayer();
        shadowOf(videoView).setDuration(2000);
        shadowOf(videoView).getOnPreparedListener().onPrepared(videoPlayer);

        // TestSupport.field reads private fields, first bgmPlayer on the activity and then
        // mediaPlayer inside it.
        MediaPlayer music = (MediaPlayer) TestSupport.field(TestSupport.field(preview, "bgmPlayer"), "mediaPlayer");
        // The video is prepared again when its surface comes back: the tracks start over.
        shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(videoView).getOnPreparedListener().onPrepared(videoPlayer);
        // After the second prepare, playback restarts at the range begin of 500 ms, with the first
        // track playing from the start.
        assertEquals(500, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());
        assertEquals(0f, shadowOf(videoPlayer).getLeftVolume(), 0);
        assertEquals(DataSource.toDataSource(first), shadowOf(music).getDataSource());
        assertTrue(music.isPlaying());

        // A click on the video pauses both the video and the music.
        videoView.performClick();
        assertFalse(videoView.isPlaying());
        assertFalse(music.isPlaying());
        // 1300 ms into the range: the second track, 300 ms in.
        videoView.seekTo(1800);
        videoView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(videoView.isPlaying());
        assertEquals(DataSource.toDataSource(second), shadowOf(music).getDataSource());
        assertEquals(300, music.getCurrentPosition());
        assertTrue(music.isPlaying());

        // At the end both stop and the video goes back to the begin.
        videoView.seekTo(2000);
        // Advancing 100 ms lets the preview notice the end of the range, which stops the music and
        // seeks the video back to 500.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(music.isPlaying());
        assertEquals(500, videoView.getCurrentPosition());
    }
}
