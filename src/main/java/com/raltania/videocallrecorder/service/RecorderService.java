/*
 * Runs the screen recorder as a foreground service. onCreate builds the small and big notification
 * control views into MainApplication's static fields, posts the ongoing notification and listens
 * on the app's broadcast manager for the show-button, toggle and close actions. A granted capture
 * arrives through onStartCommand, becomes a MediaProjection and starts a delayed countdown.
 * startRecording then configures a MediaRecorder and mirrors the screen into its surface through a
 * virtual display. The recording flag in MainApplication.recorderState is shared by changeState,
 * stopRecording, close and updateRecordIcons. stopRecording stores the finished file in
 * RecordStore and broadcasts that a video was added.
 */
package com.raltania.videocallrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecorder.activity.ScreenCaptureActivity;
import com.raltania.videocallrecordergurusohag.R;

import app.model.OptionHelper;
import app.util.DensityUtils;
import app.util.MediaUtils;
import app.util.RecordStore;
import model.RecordInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The recorder: a foreground service with the control notification and the floating record
 * button. It records the screen through MediaProjection into MediaUtils.getRecordingsDir().
 */
public class RecorderService extends Service {

    /**
     * Public so other services can post through the same id; notify with this id replaces the
     * notification shown by startForeground instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Used both for the channel created on Android O and later and for every notification built
     * here; before O the compat builder ignores it.
     */
    private static final String CHANNEL_ID = "recorder";

    private BroadcastReceiver receiver;
    private WindowManager windowManager;
    /**
     * Null until showRecordButton adds the overlay and again after close removes it; that null
     * check is what keeps a second show request from adding a second button.
     */
    private ImageView recordButton;
    /**
     * Kept after a recording stops, so changeState can start another one without asking for
     * capture again; only close stops and clears it.
     */
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;
    /**
     * Set by startRecording and read by stopRecording when the finished file is stored.
     */
    private String outputPath;
    /**
     * Bound to the looper of the thread that constructs the service, so the countdown and the
     * projection callback run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is driven only by start intents and
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Kept in MainApplication so the static buildNotification and other services can rebuild
        // the notification from the same RemoteViews.
        MainApplication.notificationView = createControls(R.layout.notification_small, R.id.inm_img_normal, R.id.inm_img_speak, R.id.inm_img_bgm, R.id.inm_img_record, R.id.inm_img_close);
        MainApplication.notificationBigView = createControls(R.layout.notification_big, R.id.inms_img_normal, R.id.inms_img_speak, R.id.inms_img_bgm, R.id.inms_img_record, R.id.inms_img_close);
        // Channels exist only from Android O, and there startForeground below needs the channel to
        // exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Must come after the two views are created, since buildNotification reads them.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // Marks the stored mode's icon and re-posts the notification.
        Intent modeIntent = new Intent(this, ChangeModeService.class);
        // Falls back to 0 when no mode has been stored yet.
        modeIntent.putExtra("mode", MainApplication.getPreferences().getInt("record_mode", 0));
        startService(modeIntent);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only these three actions are registered below, so each delivered broadcast lands
                // in one of these branches.
                if (action.equals("com.eaglemobi.gamerecorder.showrecordbutton")) {
                    showRecordButton();
                } else if (action.equals("com.eaglemobi.gamerecorder.changestate")) {
                    changeState();
                } else if (action.equals("com.eaglemobi.gamerecorder.closeapp")) {
                    close();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eaglemobi.gamerecorder.showrecordbutton");
        filter.addAction("com.eaglemobi.gamerecorder.changestate");
        filter.addAction("com.eaglemobi.gamerecorder.closeapp");
        // Unregistered in onDestroy with the same manager.
        MainApplication.getBroadcastManager().registerReceiver(receiver, filter);
    }

    /**
     * ScreenCaptureActivity hands a granted capture here; recording starts after the countdown.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the captureData extra, as on a plain start, no projection is made and nothing is
        // recorded.
        if (intent != null && intent.hasExtra("captureData")) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // RESULT_OK is passed as the result code, matching the granted capture this extra
            // carries.
            projection = manager.getMediaProjection(android.app.Activity.RESULT_OK, intent.getParcelableExtra("captureData"));
            projection.registerCallback(new MediaProjection.Callback() {
            }, handler);
            // The first recording then begins after the countdown without another tap.
            startCountdown();
        }
        // If the process is killed, the system does not recreate the service, and a new capture
        // has to be granted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the receiver is released here; the recording, projection and overlay are torn down
        // by close.
        MainApplication.getBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * Both notification layouts get identical wiring; only their view ids differ.
     */
    private RemoteViews createControls(int layout, int normalId, int speakId, int bgmId, int recordId, int closeId) {
        RemoteViews views = new RemoteViews(getPackageName(), layout);
        // Index mode-1 maps mode 1 to the normal button, 2 to speak and 3 to background music;
        // startRecording records the microphone only for mode 2.
        int[] modeIds = {normalId, speakId, bgmId};
        for (int mode = 1; mode <= 3; mode++) {
            Intent intent = new Intent(this, ChangeModeService.class);
            intent.putExtra("mode", mode);
            // The request code is the mode, so the three pending intents stay distinct; with one
            // shared code, FLAG_UPDATE_CURRENT would overwrite the extra and every button would
            // send the last mode.
            views.setOnClickPendingIntent(modeIds[mode - 1], PendingIntent.getService(this, mode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Record and close target different service classes, so sharing request code 0 still
        // yields separate pending intents.
        views.setOnClickPendingIntent(recordId, PendingIntent.getService(this, 0, new Intent(this, ChangeStateService.class), 0));
        views.setOnClickPendingIntent(closeId, PendingIntent.getService(this, 0, new Intent(this, CloseService.class), 0));
        return views;
    }

    /**
     * The recorder notification from MainApplication's views; a tap opens the app.
     */
    public static Notification buildNotification(Context context) {
        // Reads the static views at call time, so icon changes made to them appear on the next
        // notify.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCustomContentView(MainApplication.notificationView)
                .setCustomBigContentView(MainApplication.notificationBigView)
                .setContentIntent(PendingIntent.getService(context, 0, new Intent(context, OpenAppService.class), 0))
                .setOngoing(true)
                .build();
    }

    private void showRecordButton() {
        // Only one floating button exists at a time; repeated show requests do nothing.
        if (recordButton != null) {
            return;
        }
        recordButton = new ImageView(this);
        // Sets the first icon from the current recording flag; this also re-posts the
        // notification.
        updateRecordIcons();
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState();
            }
        });
        // 48 dp converted to pixels for the square button.
        int size = DensityUtils.dpToPx(this, 48);
        // Apps must use TYPE_APPLICATION_OVERLAY from Android O, while older releases use
        // TYPE_PHONE; either needs the draw-over-apps permission.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so keys and the keyboard stay with the app underneath while the button
        // still takes taps.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Sits at the end edge, vertically centred.
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowManager.addView(recordButton, params);
    }

    /**
     * Decision order: a running recording is stopped first; otherwise nothing starts without the
     * permissions flag; without a projection the capture screen opens and its grant returns
     * through onStartCommand; with one, a new countdown starts.
     */
    private void changeState() {
        if (MainApplication.recorderState.recording) {
            stopRecording();
        } else if (!MainApplication.permissionsGranted) {
            Log.e("Recorder", "permissions were not granted");
        } else if (projection == null) {
            Intent intent = new Intent(this, ScreenCaptureActivity.class);
            // Needed to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            startCountdown();
        }
    }

    /**
     * The delay is the second value of option 6 in seconds, so a value of 3 waits 3000 ms; close
     * drops a pending start through removeCallbacksAndMessages.
     */
    private void startCountdown() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRecording();
            }
        }, OptionHelper.getOptionValues(6)[1] * 1000L);
    }

    private void startRecording() {
        // The resolution option gives the short side; the screen's aspect is kept.
        int shortSide = OptionHelper.getOptionValues(0)[1];
        int width = MainApplication.screenWidth;
        int height = MainApplication.screenHeight;
        if (width < height) {
            // Integer division, then /2*2, rounds the long side down to an even size; for example,
            // a 720x1601 screen at short side 480 gives 480*1601/720 = 1067, so it records at
            // 480x1066.
            height = shortSide * height / width / 2 * 2;
            width = shortSide;
        } else {
            width = shortSide * width / height / 2 * 2;
            height = shortSide;
        }
        // Only mode 2 adds microphone audio; every other mode records video alone.
        boolean speak = MainApplication.getPreferences().getInt("record_mode", 0) == 2;
        // Named after the local start time to the second, prefixed by the recordings directory,
        // which must therefore end with a separator.
        outputPath = MediaUtils.getRecordingsDir() + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";

        recorder = new MediaRecorder();
        // MediaRecorder needs sources before the output format, and the format before the file,
        // encoders and size; these calls keep that order.
        try {
            if (speak) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputPath);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (speak) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(OptionHelper.getOptionValues(1)[1]);
            recorder.setVideoEncodingBitRate(OptionHelper.getOptionValues(2)[1]);
            // prepare checks the settings; any failure in this block releases the recorder and
            // leaves the state not recording.
            recorder.prepare();
        } catch (Exception e) {
            Log.e("Recorder", Log.getStackTraceString(e));
            recorder.release();
            recorder = null;
            return;
        }
        // The virtual display has the recording size but the screen density; AUTO_MIRROR mirrors
        // the default display into the recorder's surface, which exists only after prepare.
        display = projection.createVirtualDisplay("recorder", width, height, MainApplication.screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        recorder.start();
        // Set only once start has returned, so the icons switch to recording only then.
        MainApplication.recorderState.recording = true;
        updateRecordIcons();
    }

    private void stopRecording() {
        // Order matters: stop finishes the file, release frees the recorder, and then the virtual
        // display feeding it is released.
        recorder.stop();
        recorder.release();
        recorder = null;
        display.release();
        MainApplication.recorderState.recording = false;
        updateRecordIcons();

        RecordInfo info = new RecordInfo();
        info.path = outputPath;
        // The stored time is when the recording stopped, not the file's own timestamp.
        info.modifiedTime = System.currentTimeMillis();
        RecordStore.getInstance().addVideo(info);
        // Lets other parts of the app learn that a new recording exists.
        MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.addvideo"));
    }

    /**
     * The floating button and the notification's record button show whether it records.
     */
    private void updateRecordIcons() {
        int icon = MainApplication.recorderState.recording ? R.mipmap.ic_recording : R.mipmap.ic_record;
        if (recordButton != null) {
            recordButton.setImageResource(icon);
        }
        // Both layouts are updated and then re-posted under the same id, so the notification
        // changes in place.
        MainApplication.notificationView.setImageViewResource(R.id.inm_img_record, icon);
        MainApplication.notificationBigView.setImageViewResource(R.id.inms_img_record, icon);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(this));
    }

    private void close() {
        // Drops a pending countdown so no recording starts after closing.
        handler.removeCallbacksAndMessages(null);
        // A running recording is finished and stored before the projection it mirrors is stopped.
        if (MainApplication.recorderState.recording) {
            stopRecording();
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        if (recordButton != null) {
            // The overlay is owned by the window manager, not the service, so it has to be removed
            // explicitly.
            windowManager.removeView(recordButton);
            recordButton = null;
        }
        // Passing true also removes the notification.
        stopForeground(true);
        // No notification is left for ChangeModeService to re-post.
        MainApplication.notificationView = null;
        MainApplication.notificationBigView = null;
        // onDestroy then unregisters the receiver.
        stopSelf();
    }
}
