/*
 * Robolectric tests of RecorderService's controls, with shared helpers that RecordingTest also
 * uses. startRecorder grants every right, opens MainActivity, and builds and starts the service
 * that the activity started. runNextService then runs each IntentService the app starts by calling
 * its onHandleIntent. The tests change the mode from the grid's popup and from the notification,
 * checking record_mode, the launched app, the notification icons and the number of floating
 * buttons. Closing from the notification is expected to stop the service, remove the buttons and
 * cancel the notification.
 */
package com.raltania.videocallrecorder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.raltania.videocallrecorder.activity.MainActivity;
import com.raltania.videocallrecorder.service.RecorderService;
import com.raltania.videocallrecordergurusohag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;

import app.util.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    /**
     * Installs an app with a launcher activity and stores it on the home grid.
     */
    static ComponentName installLaunchableApp() {
        // The package gets an activity with a MAIN/LAUNCHER filter and is stored as a selected
        // app, so it becomes the first grid item and can be launched.
        HomeScreenTest.installApp("com.example.alpha", "Alpha", false);
        ComponentName main = new ComponentName("com.example.alpha", "com.example.alpha.Main");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = main.getPackageName();
        activity.name = main.getClassName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        RecordStore.getInstance().addSelectedApp(main.getPackageName());
        return main;
    }

    /**
     * Starts the home screen with every right granted, and the recorder service that it starts.
     */
    static MainActivity home;

    static ServiceController<RecorderService> startRecorder() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built from the exact intent MainActivity started, then created and sent
        // one start command with flags 0 and start id 1.
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class, started).create().startCommand(0, 1);
        runNextService(); // ChangeModeService marks the stored mode
        return service;
    }

    /**
     * Runs the next started IntentService as the system would.
     */
    static void runNextService() throws Exception {
        // The caller must know that a service intent is queued, because this reads the next
        // started service and uses its component name.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
        // onHandleIntent is protected, so it is called by reflection. That runs the work on the
        // test thread, and idling afterwards delivers anything it posted to the main thread.
        Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        ShadowLooper.idleMainLooper();
    }

    static View notificationView() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's RemoteViews are inflated into a new view on every call. Tests
        // therefore call this again after a change to see the updated icons.
        Notification notification = shadowOf(nm).getNotification(RecorderService.NOTIFICATION_ID);
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    static int imageOf(View view) {
        // Returns the resource id the image's drawable was created from, so icons can be compared
        // with R.mipmap values.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The floating buttons shown over other apps.
     */
    static int overlayButtons() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        int count = 0;
        // Only ImageViews added through the WindowManager are counted, which are the floating
        // buttons. Other added windows are ignored.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof ImageView) count++;
        }
        return count;
    }

    @Test
    public void modePopupSavesSpeakLaunchesTheAppAndShowsTheRecordButton() throws Exception {
        ComponentName main = installLaunchableApp();
        startRecorder();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.am_app_list);

        // Clicking the first grid item, Alpha, opens the mode popup, and its speak button is then
        // clicked.
        grid.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.psm_btn_speak).performClick();
        ShadowLooper.idleMainLooper();

        runNextService();
        // The mode service stores 2 for speak, then Alpha's launcher activity is started and one
        // floating button appears.
        assertEquals(2, MainApplication.getPreferences().getInt("record_mode", 0));
        assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());
        assertEquals(1, overlayButtons());
    }

    @Test
    public void notificationControlsMarkTheModeAndCloseTheRecorder() throws Exception {
        ServiceController<RecorderService> service = startRecorder();
        // At start the normal mode icon is the active one.
        assertEquals(R.mipmap.ic_notice_normal_active, imageOf(notificationView().findViewById(R.id.inm_img_normal)));

        notificationView().findViewById(R.id.inm_img_bgm).performClick();
        runNextService();
        // The bgm button stores mode 3 and swaps the icons: bgm becomes active and normal becomes
        // inactive.
        assertEquals(3, MainApplication.getPreferences().getInt("record_mode", 0));
        View view = notificationView();
        assertEquals(R.mipmap.ic_notice_bgm_active, imageOf(view.findViewById(R.id.inm_img_bgm)));
        assertEquals(R.mipmap.ic_notice_normal, imageOf(view.findViewById(R.id.inm_img_normal)));

        // The showrecordbutton broadcast puts a floating button on screen, so the close step has
        // one to remove and the count of 0 proves it did.
        MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.showrecordbutton"));
        ShadowLooper.idleMainLooper();
        // The view read before the broadcast is still used for clicking. Close runs through the
        // next IntentService, which stops the service and cancels its notification.
        view.findViewById(R.id.inm_img_close).performClick();
        runNextService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, overlayButtons());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(RecorderService.NOTIFICATION_ID));
    }
}
