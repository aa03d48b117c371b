/*
 * Robolectric tests of MainActivity's start-up. One test checks which stored apps the grid shows
 * and in what order, along with the video count. Another walks the overlay-permission loop through
 * the guide and the system settings screen, then denies a runtime permission and checks the exit
 * dialog. A third checks that with every right already granted, RecorderService is started. The
 * installApp and storeVideo helpers write directly into the shadow package manager and the
 * RecordStore singleton, and RecorderTest reuses installApp.
 */
package com.raltania.videocallrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.raltania.videocallrecorder.activity.GuideDrawOverActivity;
import com.raltania.videocallrecorder.activity.MainActivity;
import com.raltania.videocallrecorder.service.RecorderService;
import com.raltania.videocallrecordergurusohag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

import app.util.RecordStore;
import model.RecordInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    /**
     * Registers a fake installed package. The label is set as nonLocalizedLabel, so loading it
     * needs no resources. Passing system as true sets FLAG_SYSTEM, which the grid test uses to
     * check that system apps are filtered out.
     */
    static void installApp(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Only path and modifiedTime are filled in. That is enough for the home screen's video count.
     */
    static void storeVideo(String path, long modifiedTime) {
        RecordInfo info = new RecordInfo();
        info.path = path;
        info.modifiedTime = modifiedTime;
        RecordStore.getInstance().addVideo(info);
    }

    @Test
    public void gridShowsStoredInstalledAppsInOrderAndCountsVideos() {
        installApp("com.example.alpha", "Alpha", false);
        installApp("com.example.beta", "Beta", false);
        installApp("com.example.system", "System", true);
        // The stored order is beta, gone, alpha, system, and the grid shows Beta then Alpha. So
        // the package that is not installed and the system app are dropped, the stored order is
        // kept, and Desktop and Select always follow the stored apps.
        for (String pkg : new String[]{"com.example.beta", "com.example.gone", "com.example.alpha", "com.example.system"}) {
            RecordStore.getInstance().addSelectedApp(pkg);
        }
        storeVideo("/sdcard/a.mp4", 1);
        storeVideo("/sdcard/b.mp4", 2);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Arrays.asList("Beta", "Alpha", "Desktop", "Select"), TestSupport.texts(home.findViewById(R.id.am_app_list)));
        // The two videos stored above produce the label "2 Videos".
        assertEquals("2 Videos", ((TextView) home.findViewById(R.id.am_img_txt_videos)).getText().toString());
    }

    @Test
    public void overlayGuideLoopsUntilGrantedThenDeniedPermissionShowsExitDialog() {
        // Overlays start out denied, so setup() alone launches the guide screen for a result.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity home = shadowOf(controller.get());

        // There are two rounds. In each, the guide (request 202) returns canceled, which opens the
        // overlay settings screen (request 201). In round 0 overlays are still denied when
        // settings returns, so the guide opens again. In round 1 the right is granted just before
        // the settings result arrives, so the loop stops.
        for (int round = 0; round < 2; round++) {
            ShadowActivity.IntentForResult guide = home.getNextStartedActivityForResult();
            assertEquals(GuideDrawOverActivity.class.getName(), guide.intent.getComponent().getClassName());
            assertEquals(202, guide.requestCode);
            home.receiveResult(guide.intent, Activity.RESULT_CANCELED, null);
            ShadowActivity.IntentForResult settings = home.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
            assertEquals(201, settings.requestCode);
            if (round == 1) {
                ShadowSettings.setCanDrawOverlays(true);
            }
            home.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        }

        // Granted overlay: the storage and audio permissions are asked for.
        ShadowActivity.PermissionsRequest request = home.getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // Storage is granted and audio is denied. A single denial is enough to leave
        // permissionsGranted false and show the dialog.
        controller.get().onRequestPermissionsResult(102, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertFalse(MainApplication.permissionsGranted);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work posted by the positive button before the test checks that the
        // activity is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void fullGrantStartsTheRecorder() {
        // The overlay right and both runtime permissions are granted before setup, so creating the
        // activity alone sets permissionsGranted and starts RecorderService, with no guide and no
        // request.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(MainApplication.permissionsGranted);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
    }
}
