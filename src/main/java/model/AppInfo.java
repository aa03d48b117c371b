package model;

import android.content.pm.PackageInfo;

/**
 * One entry of the app grids: an installed app (NORMAL) or the DESKTOP and SELECT entries.
 */
public class AppInfo {
    public PackageInfo packageInfo;
    public boolean isSystem;
    public String packageName;
    public String label;
    public AppItemType type;
}
