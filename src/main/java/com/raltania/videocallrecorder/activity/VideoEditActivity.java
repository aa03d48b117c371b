/*
 * Trims a recorded video and mixes background music into it. Two handles on a progress bar hold
 * raw screen x pixels, and xToTime turns them into millisecond times for seeking, preview and
 * mixing. The bar's pixel bounds are measured once in a pre-draw listener. Playing runs a 17 ms
 * updater that moves a play tag and stops at the end handle. Saving starts a VideoMixer, and
 * broadcasts on the application's manager report its progress, add music tracks and finish the
 * mix, at which point the mixed file replaces the recording and the record store is updated.
 */
package com.raltania.videocallrecorder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecordergurusohag.R;
import com.raltania.videocallrecorder.common.ListDividerDecoration;
import com.raltania.videocallrecorder.common.MusicPlayer;

import app.ui.MusicListAdapter;
import app.ui.ProgressPopup;
import app.util.MediaInfoCache;
import app.util.MediaUtils;
import app.util.RecordStore;
import app.util.VideoMixer;

import model.MusicTrack;
import model.RecordInfo;

import java.io.File;
import java.util.List;

/**
 * Screen for trimming a recording, previewing the selection and saving it with added music.
 */
public class VideoEditActivity extends AppCompatActivity {

    private TextView nameText;
    private VideoView videoView;
    private ImageView playButton;
    private ImageView beginHandle;
    private ImageView endHandle;
    private ImageView progressBackground;
    private ImageView progressBar;
    private ImageView playTag;
    private Button previewButton;
    private Button saveButton;

    /**
     * Video length in milliseconds, set in onPrepared; xToTime yields 0 until then.
     */
    private long duration;
    /**
     * Recording being edited, read from the launching intent; its path feeds the video view,
     * preview and mixer.
     */
    private RecordInfo recordInfo;
    private BroadcastReceiver receiver;
    private RecyclerView musicList;
    private MusicListAdapter musicAdapter;
    private ProgressPopup mixProgressDialog;
    /**
     * Player behind the video view, captured in onPrepared so the play button can set its volume.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Plays the added tracks while the video is muted.
     */
    private MusicPlayer bgmPlayer;

    /**
     * Screen x pixels of the bar's left and right edges and its width, all set in the pre-draw
     * listener.
     */
    private int leftBound;
    private int rightBound;
    private int barWidth;

    /**
     * Handle positions in screen x pixels, not times; they are converted with xToTime wherever a
     * time is needed.
     */
    private int beginPosition;
    private int endPosition;
    /**
     * Guards the one-time pause on the first rendered frame.
     */
    private boolean renderStarted;

    /**
     * Minimum gap in pixels kept between the begin and end handles.
     */
    private final int minSelection = 100;

    // Maps a screen x position on the progress bar to a time in the video.
    private int xToTime(int x) {
        // Example: leftBound 100, barWidth 800, duration 60000 and x 500 give off 400, percent 0.5
        // and 30000 ms. An x of 50 gives a negative percent, clamped to 0.
        double off = x - leftBound;
        double width = barWidth;
        double percent = off / width;
        if (percent < 0) {
            percent = 0;
        } else if (percent > 1) {
            percent = 1;
        }

        return (int) (duration * percent);
    }

    /**
     * Moves the video to the time under pixel x, so the frame follows a handle while it is
     * dragged.
     */
    private void seekToPixel(int x) {
        videoView.seekTo(xToTime(x));
    }

    private void updatePlayTag() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) playTag.getLayoutParams();
        // Places the tag by the share of the video played, counted from the bar's start. For
        // example, 15000 of 60000 ms on an 800-pixel bar gives a margin of 200.
        params.leftMargin = (int) (((double) videoView.getCurrentPosition() / duration) * barWidth);
        playTag.setLayoutParams(params);
    }

    /**
     * Runs about every 17 ms during playback and stops once the current position reaches the end
     * handle's time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoView.getCurrentPosition() >= xToTime(endPosition)) {
                stopPlayback();
            } else {
                // The next run is posted before the tag moves, so the loop continues until
                // stopPlayback removes it.
                handler.postDelayed(progressUpdater, 17);
                updatePlayTag();
            }
        }
    };

    /**
     * Shared stop path for the play button, the updater, video completion and onStop. It also
     * rewinds to the begin handle, so the next play starts from the selection.
     */
    private void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        videoView.pause();
        videoView.seekTo(xToTime(beginPosition));
        stopBgm();
        playButton.setImageResource(R.mipmap.ic_play);
        playTag.setVisibility(View.INVISIBLE);
    }

    /**
     * Main-thread handler that runs the updater; removeCallbacks in stopPlayback relies on this
     * same instance.
     */
    private Handler handler = new Handler();

    @Override
    protected void onPause() {
        super.onPause();
        // Only the music stops on pause; the video itself is stopped in onStop.
        stopBgm();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApplication.getBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * Current mix job; it is non-null while a save runs and is cancelled by a double Back.
     */
    private VideoMixer mixTask;

    /**
     * Time of the last Back press during a mix, used to detect a second press within 1000 ms.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        // While a mix is running, Back needs two presses within one second. For example, presses
        // at 0 and 700 ms cancel the mix. Presses at 0 and 1500 ms only show the tip again and
        // restart the window.
        if (mixProgressDialog != null) {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < 1000) {
                mixProgressDialog.dismiss();
                mixProgressDialog = null;
                mixTask.cancel();
                mixTask = null;
                return;
            } else {
                lastBackPressTime = now;
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.tips_double_canel), Toast.LENGTH_LONG).show();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_edit);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        nameText = (TextView) findViewById(R.id.vea_txt_name);
        videoView = (VideoView) findViewById(R.id.vea_video);
        FrameLayout videoLayout = (FrameLayout) findViewById(R.id.vea_lay_video);
        ConstraintLayout.LayoutParams lparam = (ConstraintLayout.LayoutParams) videoLayout.getLayoutParams();
        // Sizes the video area to 16:9 of the screen width; for a width of 1080, integer division
        // gives 607.
        lparam.height = MainApplication.screenWidth * 9 / 16;
        videoLayout.setLayoutParams(lparam);

        playButton = (ImageView) findViewById(R.id.vea_img_play);
        beginHandle = (ImageView) findViewById(R.id.vea_img_begin);
        endHandle = (ImageView) findViewById(R.id.vea_img_end);
        progressBackground = (ImageView) findViewById(R.id.vea_img_prog_bg);
        progressBar = (ImageView) findViewById(R.id.vea_img_poog_bar);
        previewButton = (Button) findViewById(R.id.ave_btn_preview);
        saveButton = (Button) findViewById(R.id.ave_btn_save);
        playTag = (ImageView) findViewById(R.id.vea_img_play_tag);

        recordInfo = RecordInfo.fromIntent(getIntent());

        nameText.setText(MediaUtils.getFileBaseName(recordInfo.path));
        videoView.setVideoPath(recordInfo.path);
        bgmPlayer = new MusicPlayer();
        // The length and the player only become known here, after the path is set and the video is
        // prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = videoView.getDuration();
                mediaPlayer = mp;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    stopPlayback();
                } else {
                    // Plays from the begin handle, also when dragging the end handle left the
                    // video at the end.
                    videoView.seekTo(xToTime(beginPosition));
                    videoView.start();
                    // Mute the video and play the background music when tracks were added.
                    if (musicAdapter.getItemCount() > 1) {
                        mediaPlayer.setVolume(0, 0);
                        bgmPlayer.setTracks(musicAdapter.getTracksArray());
                        bgmPlayer.play();
                    } else {
                        mediaPlayer.setVolume(1, 1);
                    }
                    // The first progress check comes after 50 ms, and later ones every 17 ms.
                    handler.postDelayed(progressUpdater, 50);
                    playTag.setVisibility(View.VISIBLE);
                    updatePlayTag();
                    playButton.setImageResource(R.mipmap.ic_stop2);
                }
            }
        });

        renderStarted = false;
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Pause on the first rendered frame so a preview image is shown.
                if (!renderStarted) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        videoView.pause();
                        // The first rendered frame seeks to 100 ms, and renderStarted makes sure
                        // this happens only once.
                        videoView.seekTo(100);
                        renderStarted = true;
                    }
                }

                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayback();
            }
        });
        // Starts playback only so a frame renders and the info listener can pause on it.
        videoView.start();

        beginHandle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only move events reposition the handle; returning true for every event,
                // including the first touch, keeps the move events coming.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) beginHandle.getLayoutParams();
                    int cx = (int) event.getRawX();
                    // Clamps the begin handle into the range from leftBound up to minSelection
                    // before the end handle. For example, with endPosition 900 a drag to 850 stops
                    // at 800.
                    if (cx > endPosition - minSelection) {
                        cx = endPosition - minSelection;
                    } else if (cx < leftBound) {
                        cx = leftBound;
                    }

                    seekToPixel(cx);
                    beginPosition = cx;
                    // The margin is measured from the bar's left edge, so the handle sits at the
                    // clamped screen x.
                    params.leftMargin = cx - leftBound;
                    beginHandle.setLayoutParams(params);
                }
                return true;
            }
        });

        endHandle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) endHandle.getLayoutParams();
                    int cx = (int) event.getRawX();
                    // Mirrors the begin handle: the end handle stays at least minSelection pixels
                    // after the begin handle and no farther right than rightBound.
                    if (cx < beginPosition + minSelection) {
                        cx = beginPosition + minSelection;
                    } else if (cx > rightBound) {
                        cx = rightBound;
                    }
                    seekToPixel(cx);
                    endPosition = cx;
                    // The end handle is placed with a right margin counted back from rightBound.
                    params.rightMargin = rightBound - cx;
                    endHandle.setLayoutParams(params);
                }
                return true;
            }
        });

        ViewTreeObserver vto = progressBackground.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removes itself so the bounds are measured only on the first draw.
                progressBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                barWidth = progressBackground.getWidth();
                leftBound = progressBackground.getLeft();
                // The right edge comes from the progress bar view, while the left edge and width
                // come from its background.
                rightBound = progressBar.getRight();

                // Both handles start at the bar's ends, so the whole video is selected at first.
                beginPosition = leftBound;
                endPosition = rightBound;
                // Returning false cancels this one drawing pass after the measurement.
                return false;
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(VideoEditActivity.this, VideoPreviewActivity.class);
                intent.putExtra("videoPath", recordInfo.path);
                // Passes the selection as millisecond times, not pixels.
                intent.putExtra("videoBegin", xToTime(beginPosition));
                intent.putExtra("videoEnd", xToTime(endPosition));
                List<MusicTrack> tracks = musicAdapter.getTracks();
                MusicTrack[] tracksArray = tracks.toArray(new MusicTrack[tracks.size()]);
                // The track array is attached only when at least one track was added.
                if (tracks.size() > 0) {
                    Bundle args = new Bundle();
                    args.putParcelableArray("audioList", tracksArray);
                    intent.putExtras(args);
                }
                startActivity(intent);
            }

        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A non-null dialog means a mix is already running, so repeated taps start
                // nothing.
                if (mixProgressDialog == null) {
                    mixProgressDialog = new ProgressPopup(VideoEditActivity.this, nameText);
                    mixProgressDialog.show();
                    mixTask = new VideoMixer();
                    // Mixes the selected time range with the added tracks; progress and completion
                    // come back as broadcasts handled in registerEventReceiver.
                    mixTask.start(recordInfo.path, xToTime(beginPosition), xToTime(endPosition), musicAdapter.getTracks());
                }
            }
        });

        setupMusicList();
        registerEventReceiver();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Handles the mix progress, music selection, track adding, mix completion and dialog removal
     * actions on the application's broadcast manager.
     */
    private void registerEventReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.eaglemobi.gamerecorder.updatemixprogress":
                        // Progress defaults to 0 when the extra is missing; it is ignored once the
                        // dialog is gone.
                        int progress = intent.getIntExtra("progress", 0);
                        if (mixProgressDialog != null) {
                            mixProgressDialog.setProgress(progress);
                        }
                        break;
                    case "com.eaglemobi.gamerecorder.selectemusic":
                        startActivity(new Intent(VideoEditActivity.this, MusicSelectActivity.class));
                        break;
                    case "com.eaglemobi.gamerecorder.addbgm":
                        // Builds the track from the broadcast extras; missing numbers default to
                        // 0.
                        MusicTrack track = new MusicTrack();
                        track.artist = intent.getStringExtra("artist");
                        track.duration = intent.getIntExtra("duration", 0);
                        track.id = intent.getIntExtra("id", 0);
                        track.title = intent.getStringExtra("name");
                        track.path = intent.getStringExtra("path");
                        musicAdapter.addTrack(track);
                        break;
                    case "com.eaglemobi.gamerecorder.completemix":
                        String srcPath = intent.getStringExtra("srcPath");
                        String dstPath = intent.getStringExtra("dstPath");

                        // Replace the original recording with the mixed file and remove the work folder.
                        File dstFile = new File(dstPath);
                        File srcFile = new File(srcPath);
                        File workDir = dstFile.getParentFile();
                        // The mixed output is moved onto the source path. File.delete only removes
                        // the work folder if it is then empty.
                        dstFile.renameTo(srcFile);
                        if (workDir.exists()) {
                            workDir.delete();
                        }

                        // The cached media info is dropped and the stored record updated so other
                        // screens see the new file.
                        recordInfo.modifiedTime = System.currentTimeMillis();
                        MediaInfoCache.getInstance().removeMediaInfo(recordInfo.id);
                        RecordStore.getInstance().update(recordInfo);

                        // Other screens learn of the changed record through this broadcast
                        // carrying its fields.
                        Intent updatedIntent = new Intent("com.eaglemobi.gamerecorder.recordupdated");
                        recordInfo.writeToIntent(updatedIntent);

                        MainApplication.getBroadcastManager().sendBroadcast(updatedIntent);
                        mixProgressDialog.dismiss();
                        mixProgressDialog = null;

                        // Opens the video list with openFirst set and closes this editor.
                        Intent vlIntent = new Intent(VideoEditActivity.this, VideoListActivity.class);
                        vlIntent.putExtra("openFirst", true);
                        startActivity(vlIntent);
                        finish();
                        break;
                    case "com.eaglemobi.gamerecorder.removemixprogress":
                        // Only the reference is cleared, so a later save can start again; the
                        // popup is not dismissed here.
                        mixProgressDialog = null;
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eaglemobi.gamerecorder.selectemusic");
        filter.addAction("com.eaglemobi.gamerecorder.addbgm");
        filter.addAction("com.eaglemobi.gamerecorder.updatemixprogress");
        filter.addAction("com.eaglemobi.gamerecorder.completemix");
        filter.addAction("com.eaglemobi.gamerecorder.removemixprogress");

        MainApplication.getBroadcastManager().registerReceiver(receiver, filter);

    }

    /**
     * Stops the music player only while it is active.
     */
    private void stopBgm() {
        if (bgmPlayer.isActive()) {
            bgmPlayer.stop();
        }
    }

    /**
     * The list starts with a new adapter; tracks come in through the addbgm broadcast.
     */
    private void setupMusicList() {
        musicList = (RecyclerView) findViewById(R.id.ave_list_music);
        musicList.setLayoutManager(new LinearLayoutManager(this));
        musicAdapter = new MusicListAdapter();
        musicList.setAdapter(musicAdapter);
        musicList.addItemDecoration(new ListDividerDecoration(this, 0, 1, R.color.colorDivider));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow finishes directly and skips the double-press guard that Back applies
        // during a mix.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

}
