/*
 * Robolectric test of app selection. It opens the selection screen from the home grid's Select
 * entry, taps an app and checks three things: the open home grid, a freshly built home screen, and
 * removal on a later tap.
 */
package com.raltania.videocallrecorder;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.raltania.videocallrecorder.activity.AppSelectActivity;
import com.raltania.videocallrecorder.activity.MainActivity;
import com.raltania.videocallrecordergurusohag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSelectTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so state held in statics does not carry over between tests.
        TestSupport.resetStatics();
    }

    /**
     * Clicks the first laid-out child whose texts include the label and idles the main looper so
     * the click's effects land; off-screen adapter items are not searched, and a missing label
     * fails the test.
     */
    private static void click(RecyclerView grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (TestSupport.texts(grid.getChildAt(i)).contains(label)) {
                grid.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(label + " not shown");
    }

    @Test
    public void tappingAnAppTogglesItOnTheHomeGridAndInTheStore() throws Exception {
        HomeScreenTest.installApp("com.example.alpha", "Alpha", false);
        HomeScreenTest.installApp("com.example.beta", "Beta", false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This grid shows the chosen apps followed by the Desktop and Select entries.
        RecyclerView homeGrid = (RecyclerView) home.findViewById(R.id.am_app_list);

        click(homeGrid, "Select");
        // Robolectric records started activities instead of launching them, so the selection
        // screen is built from this intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AppSelectActivity.class.getName(), next.getComponent().getClassName());
        AppSelectActivity select = Robolectric.buildActivity(AppSelectActivity.class, next).setup().get();
        RecyclerView selectGrid = (RecyclerView) select.findViewById(R.id.asa_list);
        // Both installed apps are offered.
        assertEquals(Arrays.asList("Alpha", "Beta"), TestSupport.texts(selectGrid));

        click(selectGrid, "Beta");
        // The home grid that is already open updates without being restarted.
        assertEquals(Arrays.asList("Beta", "Desktop", "Select"), TestSupport.texts(homeGrid));
        // A new home screen reads the choice back from the store, showing that it persisted.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("Beta", "Desktop", "Select"), TestSupport.texts(restarted.findViewById(R.id.am_app_list)));

        // A second tap within three seconds is dropped; after that it removes the app.
        click(selectGrid, "Beta");
        assertEquals(3, homeGrid.getAdapter().getItemCount());
        // Waits out the three-second window in real time before the tap that removes the app.
        Thread.sleep(3000);
        click(selectGrid, "Beta");
        assertEquals(2, homeGrid.getAdapter().getItemCount());
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The removal persists too.
        assertEquals(Arrays.asList("Desktop", "Select"), TestSupport.texts(third.findViewById(R.id.am_app_list)));
    }
}
