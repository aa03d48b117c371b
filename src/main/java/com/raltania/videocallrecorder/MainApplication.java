package com.raltania.videocallrecorder;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.raltania.videocallrecorder.service.RecorderService;

import model.RecorderState;

/**
 * Holds the app-wide state and starts the recorder service once the permissions are granted.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    public static RecorderState recorderState = new RecorderState();
    public static int screenWidth;
    public static int screenHeight;
    public static int screenDensity;
    public static boolean permissionsGranted = false;
    // The recorder notification's small and big layouts, kept for ChangeModeService.
    public static RemoteViews notificationView;
    public static RemoteViews notificationBigView;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // MainActivity sends this once storage and audio permissions are held.
        getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startService(new Intent(MainApplication.this, RecorderService.class));
            }
        }, new IntentFilter("com.eaglemobi.gamerecorder.getoverlaypromition"));
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(instance);
    }

    /**
     * record_mode and the options are kept here.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }
}
