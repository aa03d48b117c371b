/*
 * Builds a filtered list of installed packages the user may pick, and launches a chosen one.
 * getInstalledApps fills two static caches, the list and a package-name map, on its first call and
 * reuses them after that. getAppLabel and getAppInfo read only the map, so getInstalledApps must
 * run first. launchApp queries the package manager directly and does not use the caches.
 */
package app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.raltania.videocallrecorder.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppUtils {

    /**
     * Packages kept even when they are system apps or this app itself. Only the keys are checked.
     */
    private static Map<String, Boolean> whitelist;
    private static Map<String, model.AppInfo> appsByPackage;
    private static List<model.AppInfo> allowedPackages;

    /**
     * Falls back to the raw package name when the package was filtered out or is unknown.
     */
    public static String getAppLabel(String pkg) {
        model.AppInfo app = appsByPackage.get(pkg);
        if (app != null) {
            return app.label;
        }

        return pkg;
    }

    public static List<model.AppInfo> getInstalledApps() {
        // The list is built once per process, and later calls return the same list object.
        if (allowedPackages != null) {
            return allowedPackages;
        }
        initWhitelist();
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        String packagename = MainApplication.getInstance().getPackageName();
        List<PackageInfo> pkgAppsList = pm.getInstalledPackages(0);
        List<model.AppInfo> res = new ArrayList<>();
        // The map is rebuilt beside the list and gets exactly the entries added to it, so lookups
        // match the list.
        appsByPackage = new HashMap<>();
        for (PackageInfo pi : pkgAppsList) {
            model.AppInfo temp = new model.AppInfo();

            temp.packageInfo = pi;
            // True when the FLAG_SYSTEM bit is set in the application flags.
            temp.isSystem = ((pi.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0);
            temp.packageName = pi.packageName;
            temp.label = pm.getApplicationLabel(pi.applicationInfo).toString();
            temp.type = model.AppItemType.NORMAL;
            //system apps and this app itself are only listed when whitelisted
            if (!whitelist.containsKey(temp.packageName) && (temp.isSystem || packagename.equals(temp.packageName))) {
                continue;
            }
            res.add(temp);
            appsByPackage.put(temp.packageName, temp);
        }
        allowedPackages = res;
        return res;
    }

    public static void launchApp(final String pkg, Activity activity) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        //set package name
        mainIntent.setPackage(pkg);
        PackageManager pkManager = MainApplication.getInstance().getPackageManager();
        List<ResolveInfo> launchables = pkManager.queryIntentActivities(mainIntent, 0);
        Iterator<ResolveInfo> it = launchables.iterator();
        //find the first matched activity
        ResolveInfo info = it.hasNext() ? it.next() : null;
        if (info != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Targets an explicit component: the package plus the class name of the first launcher
            // activity found.
            intent.setComponent(new ComponentName(pkg, info.activityInfo.name));
            activity.startActivity(intent);
        } else {
            // Reached when the package has no launcher activity or is not installed, so the query
            // returned nothing.
            Toast.makeText(MainApplication.getInstance(), "Launch Faild!", Toast.LENGTH_SHORT).show();
        }
    }

    public static model.AppInfo getAppInfo(String pkg) {
        return appsByPackage.get(pkg);
    }

    /**
     * Lazily created once. Later calls keep the existing map.
     */
    private static void initWhitelist() {
        if (whitelist == null) {
            whitelist = new HashMap<String, Boolean>();
            whitelist.put("com.google.android.youtube", true);
        }
    }

}
