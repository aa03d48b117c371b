/*
 * Previews a range of a video with optional replacement music. onCreate reads the path, range and
 * tracks from the intent; once the video is prepared it mutes it if there are tracks, starts the
 * music, seeks to videoBegin and starts polling. endChecker runs on the handler about every 17 ms
 * until the position reaches videoEnd, then pauses both players and seeks back. pause removes the
 * poll first, so a resume starts a fresh chain.
 */
package com.raltania.videocallrecorder.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.VideoView;

import com.raltania.videocallrecorder.common.MusicPlayer;
import com.raltania.videocallrecordergurusohag.R;

import model.MusicTrack;

/**
 * Plays videoPath from videoBegin to videoEnd (ms). With audioList tracks the video is muted and
 * the tracks play in a loop; a tap on the video pauses or resumes both together.
 */
public class VideoPreviewActivity extends AppCompatActivity {

    private VideoView videoView;
    private MusicPlayer bgmPlayer;
    private int videoBegin;
    private int videoEnd;
    /**
     * Created on the main thread, so endChecker runs there, where the VideoView may be touched.
     */
    private Handler handler = new Handler();

    private Runnable endChecker = new Runnable() {
        @Override
        public void run() {
            if (videoView.getCurrentPosition() >= videoEnd) {
                // Back to the begin, so the next tap plays the range again.
                pause();
                videoView.seekTo(videoBegin);
            } else {
                // Polls again in 17 ms, close to once per frame at 60 frames per second.
                handler.postDelayed(endChecker, 17);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        videoBegin = getIntent().getIntExtra("videoBegin", 0);
        // Without a videoEnd extra it is 0, so the first check pauses at once.
        videoEnd = getIntent().getIntExtra("videoEnd", 0);
        bgmPlayer = new MusicPlayer();
        Parcelable[] audioList = getIntent().getParcelableArrayExtra("audioList");
        if (audioList != null) {
            MusicTrack[] tracks = new MusicTrack[audioList.length];
            // The extra comes back as Parcelable[], so its items are copied into a MusicTrack
            // array.
            System.arraycopy(audioList, 0, tracks, 0, audioList.length);
            bgmPlayer.setTracks(tracks);
        }

        videoView = (VideoView) findViewById(R.id.avp_video);
        videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (bgmPlayer.hasTracks()) {
                    // Muting the video leaves only the music audible.
                    mp.setVolume(0, 0);
                    bgmPlayer.play();
                }
                videoView.seekTo(videoBegin);
                videoView.start();
                handler.post(endChecker);
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    pause();
                } else {
                    // The music continues at the same point of the range as the video.
                    bgmPlayer.setPendingSeek(videoView.getCurrentPosition() - videoBegin);
                    videoView.start();
                    bgmPlayer.resume();
                    handler.post(endChecker);
                }
            }
        });
    }

    private void pause() {
        // Removing the poll first stops a paused video from being checked.
        handler.removeCallbacks(endChecker);
        videoView.pause();
        bgmPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(endChecker);
        // Stopped and then released, so the music ends with the screen.
        bgmPlayer.stop();
        bgmPlayer.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
