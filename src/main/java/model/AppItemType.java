/*
 * Kinds of app grid entry: an installed app, the desktop, or the select entry.
 */
package model;

public enum AppItemType {
    NORMAL, DESKTOP, SELECT
}
