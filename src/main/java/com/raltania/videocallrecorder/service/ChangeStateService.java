/*
 * Forwards each non-null intent as a broadcast with a fixed state-change action through the app's
 * broadcast manager.
 */
package com.raltania.videocallrecorder.service;

import android.app.IntentService;
import android.content.Intent;

import com.raltania.videocallrecorder.MainApplication;

public class ChangeStateService extends IntentService {

    public ChangeStateService() {
        super("ChangeStateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.changestate"));
        }
    }
}
