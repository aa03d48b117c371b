/*
 * Robolectric tests of a recording started from the notification's record button. Each test starts
 * the home screen and RecorderService through RecorderTest. Tapping record opens
 * ScreenCaptureActivity, which asks for screen capture. grantedCapture builds the data a grant
 * returns, backed by a proxy of the platform's hidden IMediaProjection interface. With a grant,
 * the service receives the capture, waits out the countdown and records with the stored options,
 * and a second tap stops it and stores the video. With a refusal, nothing is started or stored.
 */
package com.raltania.videocallrecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.widget.TextView;

import com.raltania.videocallrecorder.activity.ScreenCaptureActivity;
import com.raltania.videocallrecorder.service.RecorderService;
import com.raltania.videocallrecordergurusohag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import app.model.OptionHelper;
import app.util.MediaUtils;
import app.util.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * The service controller is kept so the grant intent can be delivered to this same running
     * service.
     */
    private ServiceController<RecorderService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = RecorderTest.startRecorder();
    }

    /**
     * What the system's capture dialog returns on a grant.
     */
    private static Intent grantedCapture() throws Exception {
        // The proxy answers IBinder methods with this binder, boolean methods with false, int
        // methods with 0 and every other method with null. Attaching it to the binder makes a
        // local lookup on the binder return the proxy.
        final Binder binder = new Binder();
        final Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> result = method.getReturnType();
                if (result == IBinder.class) return binder;
                if (result == boolean.class) return false;
                if (result == int.class) return 0;
                return null;
            }
        });
        binder.attachInterface((android.os.IInterface) projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The binder is stored under the extra key that the platform's MediaProjectionManager
        // reads from a capture result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    private void tapRecord() throws Exception {
        // The notification view is reinflated before clicking record, and the IntentService that
        // the click starts is then run.
        RecorderTest.notificationView().findViewById(R.id.inm_img_record).performClick();
        RecorderTest.runNextService();
    }

    private ShadowActivity askCapture() throws Exception {
        tapRecord();
        // With no capture granted yet, record starts ScreenCaptureActivity. The shadow of that
        // activity is returned so the test can answer the system request it makes.
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScreenCaptureActivity.class.getName(), capture.getComponent().getClassName());
        return shadowOf(Robolectric.buildActivity(ScreenCaptureActivity.class, capture).setup().get());
    }

    @Test
    public void grantedCaptureRecordsWithTheOptionsAndCountsTheVideo() throws Exception {
        // Option 1 (FPS) is set to choice 3, which the recorder later reads as 60 fps. Mode 2
        // (speak) leads to the MIC audio source.
        OptionHelper.setOption(1, 3);
        MainApplication.getPreferences().edit().putInt("record_mode", 2).apply();
        ShadowActivity capture = askCapture();
        capture.receiveResult(capture.getNextStartedActivityForResult().intent, Activity.RESULT_OK, grantedCapture());
        // After the grant, the capture activity starts a service intent, which is handed to the
        // running service as start id 2.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);

        // The countdown defaults to 3 s, so recording has not begun after 2 s and has begun after
        // 3 s.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(MainApplication.recorderState.recording); // the 3 s countdown
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(MainApplication.recorderState.recording);
        // The service's MediaRecorder is private, so it is read through reflection to check how it
        // was configured.
        Field field = RecorderService.class.getDeclaredField("recorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(service.get()));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(60, recorder.getVideoFrameRate());
        // The default 720p sets the shorter side to 720 whatever the orientation, so only the
        // minimum of width and height is compared.
        assertEquals(720, Math.min(recorder.getVideoWidth(), recorder.getVideoHeight()));
        assertTrue(recorder.getOutputPath().startsWith(MediaUtils.getRecordingsDir()));

        // A second tap stops recording. The output file becomes the first stored video, and the
        // home screen's count reads "1 Videos".
        tapRecord();
        assertFalse(MainApplication.recorderState.recording);
        assertEquals(recorder.getOutputPath(), RecordStore.getInstance().getVideos().get(0).path);
        assertEquals("1 Videos", ((TextView) RecorderTest.home.findViewById(R.id.am_img_txt_videos)).getText().toString());
    }

    @Test
    public void refusedCaptureRecordsNothing() throws Exception {
        ShadowActivity capture = askCapture();
        capture.receiveResult(capture.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // After a refusal, no service is started. Even 10 seconds later, there is no recording and
        // no stored video.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(MainApplication.recorderState.recording);
        assertTrue(RecordStore.getInstance().getVideos().isEmpty());
    }
}
