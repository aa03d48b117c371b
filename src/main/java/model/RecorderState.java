package model;

/**
 * What the recorder works on: the app to record (null for the desktop) and whether it records.
 */
public class RecorderState {
    public String packageName;
    public boolean recording;
}
