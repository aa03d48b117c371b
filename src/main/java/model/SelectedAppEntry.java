package model;

/**
 * An app stored in RecordStore as selected for the home grid.
 */
public class SelectedAppEntry {
    public String packageName;
}
