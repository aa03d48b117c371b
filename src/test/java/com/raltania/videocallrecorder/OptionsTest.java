/*
 * Robolectric tests of OptionActivity. The first reads the option list's texts, including the
 * default values, waits out the ads overlay, and picks 1080p in the resolution dialog. It then
 * checks that the row shows the new value and that OptionHelper still returns it after a new
 * activity is created. The second registers only a web browser, sends the showrate broadcast
 * through the app's broadcast manager and checks that the store page opens over http.
 */
package com.raltania.videocallrecorder;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.raltania.videocallrecorder.activity.OptionActivity;
import com.raltania.videocallrecordergurusohag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.model.OptionHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void choosing1080pShowsItAndKeepsIt() {
        OptionActivity options = Robolectric.buildActivity(OptionActivity.class).setup().get();
        RecyclerView list = (RecyclerView) options.findViewById(R.id.ao_option_list);
        // The list has a header followed by four rows, each with a title, a description and a
        // current value. The defaults are 720p, 30 fps, 4 Mbps and 3 s.
        assertEquals(Arrays.asList("Video setting",
                "Resolution", "Size of the recorded video", "720p",
                "FPS", "Frames per second", "30 fps",
                "Bitrate", "Higher gives better quality and bigger files", "4 Mbps",
                "Countdown", "Wait before recording starts", "3 s"), TestSupport.texts(list));

        // The ads overlay covers the screen until the ad fails to load.
        View overlay = options.findViewById(R.id.ll_Ad_Progress);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay is gone once the main looper has advanced 2 seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.getVisibility());

        // Child 0 is the header, so child 1 is the Resolution row. In its dialog, 720p is checked
        // at position 1, and clicking position 2 picks 1080p.
        list.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog.getListView()).performItemClick(2);
        ShadowLooper.idleMainLooper();
        // Text index 2 of the row is its current value, after the title and description.
        assertEquals("1080p", TestSupport.texts(list.getChildAt(1)).get(2));

        // A second activity is created before reading option 0 back, which gives the string
        // resource and the value 1080.
        Robolectric.buildActivity(OptionActivity.class).setup();
        assertArrayEquals(new int[]{R.string.option_1080p, 1080}, OptionHelper.getOptionValues(0));
    }

    @Test
    public void showrateOpensTheWebStorePageWithoutAStoreApp() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // Only a browser for http VIEW intents is registered. With checkActivities(true),
        // Robolectric throws when startActivity receives an intent that nothing resolves, so only
        // the http page can be opened.
        shadowOf(pm).addActivityIfNotPresent(browser);
        shadowOf(pm).addIntentFilterForActivity(browser, web);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        OptionActivity options = Robolectric.buildActivity(OptionActivity.class).setup().get();

        // Idling delivers the broadcast to the activity's receiver before the started intent is
        // read.
        MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.showrate"));
        ShadowLooper.idleMainLooper();

        Intent opened = shadowOf(options).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=" + options.getPackageName(), opened.getDataString());
    }
}
