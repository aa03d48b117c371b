/*
 * Keeps caches for the whole process behind one shared instance: app icons by package name, and
 * media details of recordings by record id. Icons load on the calling thread on first request.
 * Media details load on a background AsyncTask, so getMediaInfo returns null on a miss. The result
 * reaches the caller later through the Recording's setMediaInfo and is cached at that point.
 * removeMediaInfo drops an entry so the next request loads it again.
 */
package app.util;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.raltania.videocallrecorder.MainApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediaInfoCache {

    private static MediaInfoCache instance;
    private Map<String, Drawable> iconCache;
    private Map<Long, model.MediaInfo> infoCache;
    private PackageManager packageManager;

    /**
     * The constructor is public but throws once an instance exists. getInstance is the intended
     * entry point and creates the instance on first use.
     */
    public MediaInfoCache() {
        if (instance != null)
            throw new Error("MediaInfoCache is Singleton");

        iconCache = new HashMap<String, Drawable>();
        infoCache = new HashMap<Long, model.MediaInfo>();

        packageManager = MainApplication.getInstance().getPackageManager();
    }

    public static MediaInfoCache getInstance() {
        if (instance == null) {
            instance = new MediaInfoCache();
        }
        return instance;
    }

    public Drawable getIcon(String packageName) {
        Drawable icon = iconCache.get(packageName);
        if (icon != null) {
            return icon;
        }
        // The AppInfo comes from the AppUtils package map, so the package must be one that
        // getInstalledApps kept.
        model.AppInfo info = AppUtils.getAppInfo(packageName);
        Drawable res = info.packageInfo.applicationInfo.loadIcon(packageManager);
        iconCache.put(packageName, res);
        return res;
    }

    /**
     * The cache is keyed by info.id, but the loader reads its record from
     * recording.getRecordInfo(), so both are expected to describe the same record.
     */
    public model.MediaInfo getMediaInfo(model.RecordInfo info, ui.RecordFragment.Recording recording) {
        model.MediaInfo mi = infoCache.get(info.id);
        if (mi != null) {
            return mi;
        }
        // Each miss starts a new task and returns at once. The caller gets the data through the
        // callback, not this return value.
        new MediaInfoLoader().execute(recording);
        return null;
    }

    public void removeMediaInfo(Long id) {
        infoCache.remove(id);
    }


    /**
     * An inner class, so onPostExecute can write into the outer infoCache.
     */
    class MediaInfoLoader extends AsyncTask<ui.RecordFragment.Recording, Integer, Boolean> {

        private model.RecordInfo recordInfo;
        private model.MediaInfo mediaInfo;
        private ui.RecordFragment.Recording recording;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(ui.RecordFragment.Recording... params) {
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            try {
                // These fields are filled on the worker thread and read in onPostExecute, which
                // runs after doInBackground finishes.
                recording = params[0];
                recordInfo = recording.getRecordInfo();
                mediaInfo = new model.MediaInfo();
                mediaInfo.id = recordInfo.id;
                mediaInfo.path = recordInfo.path;

                metadata.setDataSource(recordInfo.path);
                // With no time argument, the retriever picks a representative frame for the
                // thumbnail.
                mediaInfo.thumbnail = metadata.getFrameAtTime();
                mediaInfo.durationMs = MediaUtils.getDurationMs(metadata);
                mediaInfo.durationText = MediaUtils.formatDuration(metadata);
                mediaInfo.size = MediaUtils.getFileLength(recordInfo.path);
                mediaInfo.sizeText = MediaUtils.formatSize(mediaInfo.size);
                // Released on the success path before returning. The catch below releases it on
                // failure.
                metadata.release();
                return true;
            } catch (Throwable thrown) {
                // A file that is missing or unreadable is skipped: onPostExecute gets false and
                // never stores a half-filled mediaInfo.
                try {
                    metadata.release();
                } catch (IOException e) {
                    // The load has already failed; nothing is left to free.
                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the cache and the recording stay untouched, so a later request tries the
            // load again.
            if (!result) {
                return;
            }
            // The cache write and the callback happen here on the main thread, not in
            // doInBackground.
            infoCache.put(mediaInfo.id, mediaInfo);
            recording.setMediaInfo(mediaInfo);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
