/*
 * Carries one stored recording and copies it into and out of intent extras under three fixed keys.
 */
package model;

import android.content.Intent;

/**
 * A recording stored in RecordStore; it travels between screens as intent extras.
 */
public class RecordInfo {
    public Long id;
    public String path;
    public long modifiedTime;

    /**
     * Missing extras become id 0 and modified time 0, and the path becomes null.
     */
    public static RecordInfo fromIntent(Intent intent) {
        RecordInfo info = new RecordInfo();
        info.id = intent.getLongExtra("recordId", 0);
        info.path = intent.getStringExtra("recordPath");
        info.modifiedTime = intent.getLongExtra("recordModifiedTime", 0);
        return info;
    }

    public void writeToIntent(Intent intent) {
        // Unboxing needs a non-null id, so only entries that have an id can be written.
        intent.putExtra("recordId", id.longValue());
        intent.putExtra("recordPath", path);
        intent.putExtra("recordModifiedTime", modifiedTime);
    }
}
