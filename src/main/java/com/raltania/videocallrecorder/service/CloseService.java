/*
 * Sends the close-app broadcast through the app's broadcast manager on every intent, including a
 * null one.
 */
package com.raltania.videocallrecorder.service;

import android.app.IntentService;
import android.content.Intent;

import com.raltania.videocallrecorder.MainApplication;

public class CloseService extends IntentService {
    public CloseService() {
        super("CloseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.closeapp"));
    }
}
