/*
 * Static helpers for recorder storage and media details. They resolve or create the recordings and
 * temp folders on external storage and report free space. They also read duration from a
 * MediaMetadataRetriever and format durations and sizes for display. One helper lists audio tracks
 * from the MediaStore.
 */
package app.util;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.raltania.videocallrecorder.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaUtils {

    /**
     * Returns null when external storage is not mounted or the folder cannot be created. The path
     * ends in a slash, so callers can append a file name.
     */
    public static String getRecordingsDir() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/eaglemobi/gamerecorder/records/";
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return path;
    }

    public static String formatSize(long nBytes) {
        // Rounds up to whole mebibytes: 1,500,000 bytes is about 1.43, which gives "2m". Zero
        // bytes gives "0m".
        return ((int) Math.ceil(nBytes / 1024.0 / 1024.0)) + "m";
    }

    /**
     * For 3,725,000 ms: 3725 s, so h=1, m=2, s=5 and the result is "01:02:05". For 125 s it is
     * "02:05". Milliseconds below a second are dropped.
     */
    public static String formatDuration(MediaMetadataRetriever retriever) {
        int seconds = getDurationMs(retriever) / 1000;

        int s = seconds % 60;
        int m = (seconds % 3600) / 60;
        int h = seconds / 3600;

        if (h > 0) {
            return String.format("%02d:%02d:%02d", h, m, s);
        }

        return String.format("%02d:%02d", m, s);
    }

    public static String getFileBaseName(String absPath) {
        // With no slash, lastIndexOf gives -1, so the whole string is kept. The cut is at the
        // first dot: "clip.final.mp4" becomes "clip".
        String fileName = absPath.substring(absPath.lastIndexOf("/") + 1);
        if (fileName.indexOf(".") != -1) {
            fileName = fileName.substring(0, fileName.indexOf("."));
        }
        return fileName;
    }

    public static int getDurationMs(MediaMetadataRetriever retriever) {
        // Throws if the duration key is absent or not a number, since parseInt cannot read it.
        return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    public static long getFileLength(String path) {
        // File.length gives 0 for a missing file.
        return new File(path).length();
    }

    public static String getTempDir() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/eaglemobi/gamerecorder/temp/";
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return path;
    }

    public static long getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        // The result is in mebibytes, and integer division drops any partial mebibyte.
        return (availableBlocks * blockSize) / 1024 / 1024;
    }

    public static List<model.MusicTrack> queryAudioFiles() {
        Cursor cursor = MainApplication.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA},
                null, null, null);
        // The row order follows the cursor. Column indices 0 to 4 below match the projection order
        // above.
        cursor.moveToFirst();
        int len = cursor.getCount();
        List<model.MusicTrack> tracks = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            model.MusicTrack music = new model.MusicTrack();
            music.duration = cursor.getInt(0);
            music.artist = cursor.getString(1);
            music.id = cursor.getInt(2);
            music.title = cursor.getString(3);
            music.path = cursor.getString(4);
            tracks.add(music);
            cursor.moveToNext();
        }
        cursor.close();
        return tracks;
    }
}
