package model;

import android.graphics.Bitmap;

/**
 * What MediaInfoCache reads from a recording's file.
 */
public class MediaInfo {
    public Long id;
    public String path;
    public Bitmap thumbnail;
    public int durationMs;
    public String durationText;
    public long size;
    public String sizeText;
}
