/*
 * Keeps two SQLite tables in one database file, reached through a single shared instance built on
 * the application context. selected_apps holds unique package names, and its autoincrement id
 * records the order they were added in; videos holds each recording's path and modified time.
 * Reads copy each cursor row into a new model object and close the cursor before returning. Writes
 * go straight to the writable database, with RecordInfo fields turned into values by toValues.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltania.videocallrecorder.MainApplication;

import model.RecordInfo;
import model.SelectedAppEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps selected for the home grid, in the order they were added, and the recordings.
 */
public class RecordStore extends SQLiteOpenHelper {

    private static RecordStore instance;

    private RecordStore(Context context) {
        super(context, "records.db", null, 1);
    }

    /**
     * Created on the first call and reused afterwards; it uses the context MainApplication stored
     * in its onCreate.
     */
    public static RecordStore getInstance() {
        if (instance == null) {
            instance = new RecordStore(MainApplication.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because package_name is UNIQUE, a second insert of the same package adds no row, and
        // SQLiteDatabase.insert then returns -1.
        db.execSQL("CREATE TABLE selected_apps (id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE videos (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, modified_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<SelectedAppEntry> getSelectedApps() {
        List<SelectedAppEntry> apps = new ArrayList<>();
        // Ordering by id returns the packages in the order they were added.
        Cursor cursor = getReadableDatabase().query("selected_apps", new String[]{"package_name"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            SelectedAppEntry entry = new SelectedAppEntry();
            entry.packageName = cursor.getString(0);
            apps.add(entry);
        }
        cursor.close();
        return apps;
    }

    public void addSelectedApp(String packageName) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        getWritableDatabase().insert("selected_apps", null, values);
    }

    /**
     * False when the app was not stored.
     */
    public boolean removeSelectedApp(String packageName) {
        // delete returns the number of rows removed; with unique package names that is 0 or 1.
        return getWritableDatabase().delete("selected_apps", "package_name = ?", new String[]{packageName}) > 0;
    }

    /**
     * Newest modified first.
     */
    public List<RecordInfo> getVideos() {
        List<RecordInfo> videos = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("videos", new String[]{"id", "path", "modified_time"}, null, null, null, null, "modified_time DESC");
        while (cursor.moveToNext()) {
            RecordInfo info = new RecordInfo();
            info.id = cursor.getLong(0);
            info.path = cursor.getString(1);
            info.modifiedTime = cursor.getLong(2);
            videos.add(info);
        }
        cursor.close();
        return videos;
    }

    /**
     * Stores the recording and sets its id.
     */
    public void addVideo(RecordInfo info) {
        // insert returns the new row id, or -1 when no row was written, and that value becomes the
        // id.
        info.id = getWritableDatabase().insert("videos", null, toValues(info));
    }

    public void update(RecordInfo info) {
        // Matches the row by id and rewrites its path and modified time; the id itself is not
        // among the values.
        getWritableDatabase().update("videos", toValues(info), "id = ?", new String[]{String.valueOf(info.id)});
    }

    public void deleteVideo(Long id) {
        getWritableDatabase().delete("videos", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * id is left out, so SQLite assigns it on insert and update never changes it.
     */
    private ContentValues toValues(RecordInfo info) {
        ContentValues values = new ContentValues();
        values.put("path", info.path);
        values.put("modified_time", info.modifiedTime);
        return values;
    }
}
