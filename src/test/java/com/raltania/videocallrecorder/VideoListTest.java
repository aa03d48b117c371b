/*
 * Robolectric tests of the recordings list screen. Each recording is a file written into the
 * recordings folder, with duration and frame metadata given to the shadow retriever and a store
 * entry made through HomeScreenTest.storeVideo; the list is then opened from the home screen or
 * straight from an intent. Since rows fill in off the main thread, openList drives the main looper
 * until every shown row has its size text. Each test begins with the app's static caches reset and
 * external storage marked mounted.
 */
package com.raltania.videocallrecorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.raltania.videocallrecorder.activity.MainActivity;
import com.raltania.videocallrecorder.activity.VideoListActivity;
import com.raltania.videocallrecorder.activity.VideoPreviewActivity;
import com.raltania.videocallrecordergurusohag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import app.util.MediaUtils;
import app.util.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // The recordings folder comes from MediaUtils.getRecordingsDir, and the tests write files
        // into it, so the shadow storage state is set to mounted before any test runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A stored recording of the given size, whose metadata the retriever knows.
     */
    static String storeRecording(String name, int bytes, String durationMs, long modifiedTime) throws Exception {
        String path = MediaUtils.getRecordingsDir() + name;
        FileOutputStream out = new FileOutputStream(path);
        // The file holds this many zero bytes, and its length is what the row's size text shows:
        // 1572864 bytes (1.5 MiB) shows as 2m, and 10 bytes shows as 1m.
        out.write(new byte[bytes]);
        out.close();
        // The duration is a string in milliseconds. "3725400" is 3725.4 s, which the row shows as
        // 01:02:05, and "125000" is 125 s, which it shows as 02:05.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addFrame(path, -1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        // The modified time fixes the order of the list: 2000 sorts above 1000.
        HomeScreenTest.storeVideo(path, modifiedTime);
        return path;
    }

    static VideoListActivity openList(final Intent intent) throws Exception {
        final VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.avl_fragment);
        // This returns true at once if no row is laid out yet. If a shown row still has an empty
        // size text after 20 s, idleUntil fails with "timed out".
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (((TextView) rows.getChildAt(i).findViewById(R.id.ir_txt_size)).getText().length() == 0) return false;
                }
                return true;
            }
        });
        return list;
    }

    @Test
    public void listShowsRecordingsNewestFirstAndDeleteRemovesOne() throws Exception {
        String older = storeRecording("older.mp4", 10, "125000", 1000);
        // Newest first puts this recording in row 0 and the older one in row 1.
        String newer = storeRecording("newer.mp4", 1572864, "3725400", 2000);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.am_img_videos).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
        VideoListActivity list = openList(next);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.avl_fragment);
        assertEquals(Arrays.asList("newer", "01:02:05", "2m", "older", "02:05", "1m"), TestSupport.texts(rows));

        // Row 1 is the older recording, so the intent that starts playback must carry its path,
        // and its duration of 125000 ms as videoEnd.
        rows.getChildAt(1).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(older, play.getStringExtra("videoPath"));
        assertEquals(125000, play.getIntExtra("videoEnd", 0));

        rows.getChildAt(1).findViewById(R.id.ir_img_delete).performClick();
        // The looper is idled so that posted work from the delete runs before the checks. The
        // file, the store entry and the adapter row must all be gone, and the home screen, which
        // is still alive, must show the new count.
        ShadowLooper.idleMainLooper();
        assertFalse(new File(older).exists());
        assertEquals(1, RecordStore.getInstance().getVideos().size());
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("1 Videos", ((TextView) home.findViewById(R.id.am_img_txt_videos)).getText().toString());

        // After a mix the list opens with openFirst: the first row plays as if tapped.
        VideoListActivity reopened = openList(new Intent().putExtra("openFirst", true));
        // Only newer is left after the delete, so it is the first row, and its path is what the
        // reopened list starts playing.
        assertEquals(newer, shadowOf(reopened).getNextStartedActivity().getStringExtra("videoPath"));
    }

    @Test
    public void noVideoToastsInsteadOfOpeningTheList() {
        // No recording is stored here, so tapping the videos button must show this toast.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.am_img_videos).performClick();
        assertEquals("No Video Found", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingWithoutMetadataKeepsItsRowEmpty() throws Exception {
        // Loads on the calling thread, so a load that throws reaches the test.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The store lists a recording whose file was never written and has no retriever metadata.
        HomeScreenTest.storeVideo(MediaUtils.getRecordingsDir() + "gone.mp4", 1000);
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The texts come in row order: the name, then the duration and the size, which both stay
        // empty.
        assertEquals(Arrays.asList("gone", "", ""), TestSupport.texts(list.findViewById(R.id.avl_fragment)));
    }
}
