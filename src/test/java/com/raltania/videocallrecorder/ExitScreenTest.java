/*
 * Robolectric tests of the exit list, which is fetched over HTTP. A local HTTP server serves JSON
 * list files that each test writes into a temporary folder, and AppConfig.baseUrl is pointed at
 * that server. The first test presses back on the home screen, follows the started intent to
 * SecondSplashActivity and waits until its single row has both a label and a loaded icon. It then
 * checks the cached JSON, the privacy link, where the row's click leads and the exit button. The
 * second test calls AppListLoader directly with a Capture activity and checks what comes back for
 * an entry without icon_link, for a list that does not exist and for a stopped server.
 */
package com.raltania.videocallrecorder;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltania.videocallrecorder.SplashExit.activities.SecondSplashActivity;
import com.raltania.videocallrecorder.activity.MainActivity;
import com.raltania.videocallrecordergurusohag.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.config.AppConfig;
import app.info.RemoteApp;
import app.loader.AppListLoader;
import appserver.AppListServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitScreenTest {

    /**
     * Each test gets a fresh root folder. The server serves this folder, and both the list files
     * and the icon are written into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The server is started in setUp and stopped in tearDown. The second test also stops it
     * partway through so that its last load cannot connect.
     */
    private HttpServer server;

    /**
     * Takes the loader's answer as the context it is handed.
     */
    public static class Capture extends Activity implements AppListLoader.AppListCallback {
        ArrayList<RemoteApp> apps;
        /**
         * This is a Boolean rather than a boolean so that null means the callback has not run yet,
         * which is the condition load() waits on.
         */
        Boolean exit;

        @Override
        public void onAppsLoaded(ArrayList<RemoteApp> applications, boolean exit) {
            // The failure cases assert that this stays null, so the loader passes null instead of
            // a partial list when a load is rejected.
            this.apps = applications;
            this.exit = exit;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Port 0 lets the system pick a free port. The real port is read back from the server
        // address on the next line.
        server = AppListServer.start(folder.getRoot(), 0);
        // The trailing slash matters because the first test builds its icon link as baseUrl +
        // "icon.png".
        AppConfig.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A stub icon is copied next to the lists so that the icon_link in the first test resolves
        // and its drawable can load.
        Files.copy(new File("stubs/server/lists/icon.png").toPath(), new File(folder.getRoot(), "icon.png").toPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void list(String name, String entries) throws Exception {
        // The entries are wrapped in the list's envelope. For example, list("exit", X) writes
        // exit.json containing {"privacy_link": "p", "ac_link": "a", "data": [X]}, so every list
        // carries the privacy link "p".
        Files.write(new File(folder.getRoot(), name + ".json").toPath(), ("{\"privacy_link\": \"p\", \"ac_link\": \"a\", \"data\": [" + entries + "]}").getBytes("UTF-8"));
    }

    /**
     * A Capture activity acts as both the context and the callback. The method then polls through
     * TestSupport.idleUntil until exit is non-null, which shows the callback has run and its
     * fields can be read.
     */
    private Capture load(String entryPoint, boolean exit) throws Exception {
        final Capture capture = Robolectric.buildActivity(Capture.class).setup().get();
        new AppListLoader().loadApps(capture, entryPoint, exit);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return capture.exit != null;
            }
        });
        return capture;
    }

    @Test
    public void backOnHomeShowsTheRemoteApps() throws Exception {
        // The single entry's icon_link points back at the test server, so the row's image can
        // actually be downloaded.
        list("exit", "{\"application_name\": \"Notes\", \"application_link\": \"market://details?id=com.example.notes\", \"icon_link\": \"" + AppConfig.baseUrl + "icon.png\"}");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.onBackPressed();
        // Pressing back starts SecondSplashActivity and finishes the home screen, as the next two
        // asserts check.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SecondSplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());

        // The exit screen is built from the intent the home screen started, so it receives
        // whatever the home screen put in it.
        SecondSplashActivity exit = Robolectric.buildActivity(SecondSplashActivity.class, next).setup().get();
        final LinearLayout rows = (LinearLayout) exit.findViewById(R.id.ss_list);
        // The row count alone is not enough to wait on. The wait continues until the icon drawable
        // is set, so both the list download and the image download have finished.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() == 1 && ((ImageView) rows.getChildAt(0).findViewById(R.id.iea_img_icon)).getDrawable() != null;
            }
        });
        assertEquals(Arrays.asList("Notes"), TestSupport.texts(rows));
        // The downloaded list is cached in the default shared preferences under "exit_json", and
        // privacy_link from the same JSON is copied into AppConfig.privacyLink.
        String saved = PreferenceManager.getDefaultSharedPreferences(exit).getString("exit_json", null);
        assertEquals("Notes", new JSONObject(saved).getJSONArray("data").getJSONObject(0).getString("application_name"));
        assertEquals("p", AppConfig.privacyLink);

        // Clicking a row starts an activity whose data is the entry's application_link.
        rows.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.notes", shadowOf(exit).getNextStartedActivity().getDataString());
        exit.findViewById(R.id.ss_btn_exit).performClick();
        assertTrue(exit.isFinishing());
    }

    @Test
    public void anEntryWithoutIconGivesNoListAndAFailedLoadKeepsTheFlag() throws Exception {
        // The first entry is complete but the second has no icon_link. The whole list is rejected
        // (apps is null), yet the raw response containing "Broken" is still saved to exit_json.
        list("bad", "{\"application_name\": \"Notes\", \"application_link\": \"l\", \"icon_link\": \"i\"}, {\"application_name\": \"Broken\", \"application_link\": \"l\"}");
        Capture bad = load("bad", true);
        assertNull(bad.apps);
        // The exit flag passed to loadApps comes back unchanged on failure. Here true comes back
        // true, and in the next case false comes back false.
        assertTrue(bad.exit);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(bad).getString("exit_json", "").contains("Broken"));

        // No missing.json exists in the folder, so the server cannot serve this list.
        Capture missing = load("missing", false);
        assertNull(missing.apps);
        assertEquals(false, missing.exit);

        // After the server stops, the request cannot connect. The loader still reports null apps
        // and returns the flag it was given.
        server.stop(0);
        Capture unreachable = load("bad", true);
        assertNull(unreachable.apps);
        assertTrue(unreachable.exit);
    }
}
