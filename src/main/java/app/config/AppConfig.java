package app.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Where the remote app list comes from, and what it sent.
 */
public class AppConfig {

    // Settings: the list's URL is baseUrl + entry point + endpoint. The default is the stand-in
    // server of stubs/server on this machine.
    public static String baseUrl = "http://127.0.0.1:8080/";
    public static String endpoint = ".json";

    public static String privacyLink;
    public static String acLink;

    public static void save(Context context, String name, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(name, value).apply();
    }

    /**
     * Ads need a network, so they are shown only while the device is connected.
     */
    public static boolean shouldShowAds(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
