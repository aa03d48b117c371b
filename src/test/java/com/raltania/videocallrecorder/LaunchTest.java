/*
 * Robolectric start-up tests. The first looks up the app's single MAIN/LAUNCHER activity through
 * the package manager and launches it with an explicit launcher intent. It prints every text on
 * that screen and in its grid, then checks the empty video count and the position of Desktop and
 * Select. The second builds NotificationActivity and checks that its help string is on screen.
 */
package com.raltania.videocallrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: launches the app as a launcher does and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void homeScreenStartsFromLauncher() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = pm.queryIntentActivities(launcher, 0);
        // Exactly one activity in this package may answer the launcher intent. The test launches
        // whichever one the manifest declares.
        assertEquals(1, found.size());
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);

        // The class is loaded by the name the package manager returned, so the test follows the
        // manifest instead of naming MainActivity.
        Activity home = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        List<String> texts = TestSupport.texts(home.getWindow().getDecorView());
        System.out.println("Home screen (" + found.get(0).activityInfo.name + "):");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        System.out.println("Grid: " + TestSupport.texts(home.findViewById(com.raltania.videocallrecordergurusohag.R.id.am_app_list)));
        // Nothing has been stored after resetStatics, so the count reads "0 Videos".
        assertTrue(texts.contains("0 Videos"));
        assertTrue(texts.indexOf("Desktop") < texts.indexOf("Select"));
        // An index greater than 0 proves that Desktop is present and is not the first text, since
        // some label such as the count comes before it.
        assertTrue(texts.indexOf("Desktop") > 0);
    }

    @Test
    public void notificationHelpScreenShowsItsText() {
        Activity help = Robolectric.buildActivity(com.raltania.videocallrecorder.activity.NotificationActivity.class).setup().get();
        assertTrue(TestSupport.texts(help.getWindow().getDecorView()).contains(help.getString(com.raltania.videocallrecordergurusohag.R.string.tips_notification)));
    }
}
